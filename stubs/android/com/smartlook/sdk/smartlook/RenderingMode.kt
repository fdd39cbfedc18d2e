// Stand-in for the public API of the analytics SDK (com.smartlook.sdk.smartlook.RenderingMode), which
// no registry serves: the rendering modes a caller may ask for.
package com.smartlook.sdk.smartlook

import androidx.annotation.StringDef

@StringDef("native", "wireframe", "no_rendering")
@Retention(AnnotationRetention.SOURCE)
annotation class RenderingMode
