package app.core.api.analytics.identification

import app.cache.images.SdkPreferences

class IdentificationHandler {

    /**
     * Marks the stored identity (SdkPreferences' session user id and properties) as sent. Nothing
     * leaves the device: the identity stays in the preferences.
     */
    fun identify() = SdkPreferences.setIdentifySent(true)
}
