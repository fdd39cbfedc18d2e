package app.core.api.internal.consistency

/** A field a stored JSON object may hold: [optional] false means it must be there (and not null). */
data class FieldRule(val name: String, val optional: Boolean)
