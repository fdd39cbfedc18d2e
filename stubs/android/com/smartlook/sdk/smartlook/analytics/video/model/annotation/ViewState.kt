// Stand-in for the public API of the analytics SDK
// (com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState), which no registry
// serves: the states of a tracked screen.
package com.smartlook.sdk.smartlook.analytics.video.model.annotation

import androidx.annotation.StringDef

@StringDef("enter", "exit")
@Retention(AnnotationRetention.SOURCE)
annotation class ViewState
