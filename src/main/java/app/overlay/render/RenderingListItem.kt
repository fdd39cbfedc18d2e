/*
 * Data class bundling a View with two Rect values, one full and one visible.
 */
package app.overlay.render

import android.graphics.Rect
import android.view.View

data class RenderingListItem(
    val fullViewRect: Rect,
    val visibleViewRect: Rect,
    val view: View
)
