package fi.selbenix.editions

import fi.selbenix.common.shared.OpenLinkDelegate

/**
 * What the host program hands the editions reader: the delegate that decides how links in pages
 * open. Configured once by the program; getInstance gives null until then.
 */
class EditionsHolder private constructor(val openLinkDelegate: OpenLinkDelegate?) {
    companion object {
        private var instance: EditionsHolder? = null

        @JvmStatic
        fun configure(openLinkDelegate: OpenLinkDelegate?) {
            instance = EditionsHolder(openLinkDelegate)
        }

        @JvmStatic
        fun getInstance(): EditionsHolder? = instance
    }
}
