package io.dordavan.com.coloringbook.activities

import android.os.Bundle
import android.widget.ToggleButton
import io.dordavan.com.coloringbook.R
import io.dordavan.com.coloringbook.app.BookApp
import io.dordavan.com.coloringbook.utils.EventLogger.AnalyticsEvent
import org.jetbrains.anko.sdk25.coroutines.onCheckedChange

class SettingsActivity : BannerAdActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The initial state is set before the listener is attached, so loading the saved value
        // neither logs a click nor writes the preference back.
        findViewById<ToggleButton>(R.id.tb_sound).isChecked = BookApp.preferences.isSoundEnabled
        
        findViewById<ToggleButton>(R.id.tb_sound).onCheckedChange { _, isChecked ->
            BookApp.instance.eventLogger.logEvent(AnalyticsEvent.CLICK)
            BookApp.preferences.isSoundEnabled = isChecked}
    }

    override fun getLayoutId() = R.layout.activity_settings
}
