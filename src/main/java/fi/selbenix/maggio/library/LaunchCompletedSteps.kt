package fi.selbenix.maggio.library

/**
 * The launch steps that MaggioLaunchLogListenerHolder reports as completed.
 */
enum class LaunchCompletedSteps(val value: Int) {
    SYNC_APP_CONFIG(1),
    INIT_APP(2),
    REFRESH_ENTITLEMENTS(3),
    GET_USER_TOKEN(4),
    DOWNLOAD_ASSET_PACK(5),
    LOAD_ISSUES(6),
}
