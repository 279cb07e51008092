package io.dordavan.com.coloringbook.utils

import android.util.Log
import io.dordavan.com.coloringbook.ads.AnalyticsEvent.EventAction

/**
 * The app's one event logger: it writes every event to Android's log, whichever name a screen
 * reaches it by.
 */
class EventLogger {
    enum class AnalyticsEvent { CLICK, COIN }

    fun logEvent(event: AnalyticsEvent) = log(event.name)

    fun logEvent(action: EventAction) = log(action.name)

    fun getEventSender() = this

    fun send(action: EventAction) = logEvent(action)

    fun purchaseCompleted() = log("PURCHASE_COMPLETED")

    private fun log(event: String) {
        Log.i("EventLogger", event)
    }
}
