package io.dordavan.com.coloringbook.ads

object AnalyticsEvent {
    enum class EventAction { CLICK, COIN, CLEAR_IMAGE }
}
