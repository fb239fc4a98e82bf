/*
 * Ad lifecycle states; the helper treats null, DELETED and NEW as not on disk.
 */
package fi.selbenix.ads

enum class AdState {
    EXISTS, COPYING, DOWNLOADING, DELETED, NEW;

    companion object {
        @JvmStatic
        fun AdState?.isOrWillBeAvailableOnDisk(): Boolean = this == EXISTS || this == COPYING || this == DOWNLOADING
    }

}
