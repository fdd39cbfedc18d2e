/*
 * Data class wrapping a Drawable with a boolean flag that defaults to false.
 */
package app.overlay.render

import android.graphics.drawable.Drawable

data class ExtractedDrawable(
    val drawable: Drawable,
    val isImageViewDrawable: Boolean = false
)
