package app.core.api.internal

import app.core.api.model.RenderingModeConfig

object Config {
    /** The regular environment (0) until setup gets a "beta_" key. */
    @JvmStatic
    var environment = RenderingModeConfig(0)
}
