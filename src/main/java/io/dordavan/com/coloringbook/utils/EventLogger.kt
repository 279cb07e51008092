package io.dordavan.com.coloringbook.utils

import android.util.Log
import io.dordavan.com.coloringbook.ads.AnalyticsEvent.EventAction

/**
 * The app's one event logger: it writes every event to Android's log.
 */
class EventLogger {
    fun logEvent(action: EventAction) = log(action.name)

    fun purchaseCompleted() = log("PURCHASE_COMPLETED")

    private fun log(event: String) {
        Log.i("EventLogger", event)
    }
}
