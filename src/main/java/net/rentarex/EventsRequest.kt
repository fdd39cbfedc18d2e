package net.rentarex

import app.core.api.model.analytics.event.AnalyticsEvent

/**
 * Object used to construct [EventsRequest] out of the [AnalyticsEvent]s.
 */
data class EventsRequest(var events : ArrayList<AnalyticsEvent>)
