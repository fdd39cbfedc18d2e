// Stand-in for the public API of the analytics SDK
// (com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType), which no registry
// serves: the kinds of a tracked screen.
package com.smartlook.sdk.smartlook.analytics.video.model.annotation

import androidx.annotation.StringDef

@StringDef("activity", "fragment")
@Retention(AnnotationRetention.SOURCE)
annotation class ViewType
