package app.core.api.internal

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import app.cache.images.ContextExtractor
import app.core.api.util.ActivityTracker

/**
 * The library's init point: the app's manifest declares it (as a library's own manifest would), so
 * the system creates it when the app starts. It hands the application context to
 * ContextExtractor and lets ActivityTracker follow the activities. It serves no data.
 */
class SdkInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        val application = context!!.applicationContext
        ContextExtractor.appContext = application
        (application as? Application)?.registerActivityLifecycleCallbacks(ActivityTracker)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
