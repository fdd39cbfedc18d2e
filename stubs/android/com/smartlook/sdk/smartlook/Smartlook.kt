// Stand-in for the public API of the analytics SDK (com.smartlook.sdk.smartlook.Smartlook), which
// no registry serves: it starts and stops the recording that the library's session handler reports.
package com.smartlook.sdk.smartlook

import app.core.api.internal.ComponentRegistry

object Smartlook {

    @JvmStatic
    fun startRecording() = ComponentRegistry.sessionHandler().startRecording()

    @JvmStatic
    fun stopRecording() = ComponentRegistry.sessionHandler().stopRecording()
}
