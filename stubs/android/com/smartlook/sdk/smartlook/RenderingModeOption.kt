// Stand-in for the public API of the analytics SDK (com.smartlook.sdk.smartlook.RenderingModeOption),
// which no registry serves: the options of the "wireframe" rendering mode.
package com.smartlook.sdk.smartlook

import androidx.annotation.StringDef

@StringDef("wireframe", "blueprint", "icon_blueprint")
@Retention(AnnotationRetention.SOURCE)
annotation class RenderingModeOption
