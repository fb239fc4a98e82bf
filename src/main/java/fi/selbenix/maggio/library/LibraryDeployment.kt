package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.standalone.BuildConfig

/**
 * Which deployment this build is: the preview app (authors look at their accounts' issues) or a
 * publication's own app.
 */
object LibraryDeployment {
    @JvmStatic
    fun isPreview(): Boolean = BuildConfig.FLAVOR == "preview"
}
