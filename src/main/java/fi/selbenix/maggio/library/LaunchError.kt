package fi.selbenix.maggio.library

/**
 * Why a launch failed. The code is what AppLaunchListener.onAppInitializationFailed receives and
 * what the launch screen shows.
 */
enum class LaunchError(val code: String) {
    APP_CONFIG("E100"),
    APP_CONFIG_404("E104"),
    USER_TOKEN("E200"),
    ASSET_PACK("E300"),
}
