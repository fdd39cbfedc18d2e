package app.core.api.model

/** The environment the library works in: 0 the regular one, 1 the beta one that "beta_" keys select. */
data class RenderingModeConfig(val environment: Int)
