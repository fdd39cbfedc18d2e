// Stand-in for the public API of the analytics SDK
// (com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode), which no registry
// serves: the event tracking modes.
package com.smartlook.sdk.smartlook.analytics.event.annotations

import androidx.annotation.StringDef

@StringDef("full_tracking", "ignore_user_interaction", "no_tracking")
@Retention(AnnotationRetention.SOURCE)
annotation class EventTrackingMode
