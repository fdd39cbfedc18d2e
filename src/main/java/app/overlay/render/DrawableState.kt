/*
 * Holds a Drawable plus a mutable tint, null by default, and a visibility flag starting false.
 */
package app.overlay.render

import android.graphics.drawable.Drawable

class DrawableState(
    val drawable: Drawable,
    var tint: Int? = null,
    var visible: Boolean = false
)
