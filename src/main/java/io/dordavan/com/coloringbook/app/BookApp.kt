package io.dordavan.com.coloringbook.app

import android.app.Application
import com.squareup.picasso.Picasso
import io.dordavan.com.coloringbook.utils.EventLogger

class BookApp : Application() {
    val analytics = EventLogger()

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = Preferences(this)
        // Picasso otherwise takes its context from a content provider that the manifest does not declare.
        Picasso.setSingletonInstance(Picasso.Builder(this).build())
    }

    companion object {
        lateinit var instance: BookApp
            private set
        lateinit var prefs: Preferences
            private set
    }
}
