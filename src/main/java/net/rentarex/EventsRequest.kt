package net.rentarex

import app.core.api.sdk.analytics.event.model.AnalyticsEvent

/**
 * Object used to construct [EventsRequest] out of the [AnalyticsEvent]s.
 */
data class EventsRequest(var events : ArrayList<AnalyticsEvent>)
