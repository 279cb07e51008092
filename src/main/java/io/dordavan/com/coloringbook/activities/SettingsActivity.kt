/*
 * Binds the sound toggle to BookApp.prefs.isSoundEnabled: the toggle starts from the stored value,
 * and each change is logged as a click and written back.
 */
package io.dordavan.com.coloringbook.activities

import android.os.Bundle
import android.widget.ToggleButton
import io.dordavan.com.coloringbook.R
import io.dordavan.com.coloringbook.ads.AnalyticsEvent
import io.dordavan.com.coloringbook.app.BookApp
import org.jetbrains.anko.sdk25.coroutines.onCheckedChange

class SettingsActivity : BannerAdActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before the listener is attached, so restoring the saved state logs and writes
        // nothing.
        findViewById<ToggleButton>(R.id.tb_sound).isChecked = BookApp.prefs.isSoundEnabled
        
        findViewById<ToggleButton>(R.id.tb_sound).onCheckedChange { _, isChecked ->
            BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.CLICK)
            BookApp.prefs.isSoundEnabled = isChecked}
    }

    override fun getLayoutId() = R.layout.activity_settings
}
