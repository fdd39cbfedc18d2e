// Stand-in for the public API of the analytics SDK (com.smartlook.sdk.smartlook.LogListener), which
// no registry serves: receives the library's log messages that pass its aspect and level filters.
package com.smartlook.sdk.smartlook

fun interface LogListener {
    /** [level] is an android.util.Log priority (Log.DEBUG ... Log.ERROR). */
    fun onLog(aspect: Int, level: Int, tag: String, message: String)
}
