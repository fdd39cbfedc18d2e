package app.cache.images

import android.content.Context

/**
 * Holds the application context the library works with. The library's init provider
 * (app.core.api.internal.SdkInitProvider) sets it when the app starts.
 */
object ContextExtractor {
    lateinit var appContext: Context
}
