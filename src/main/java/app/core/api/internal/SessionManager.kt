package app.core.api.internal

import java.util.UUID

/** The session of this app run: its key names its folder under the sessions folder. */
class SessionManager {
    private val sessionKey = UUID.randomUUID().toString()

    fun currentSessionKey(): String = sessionKey
}
