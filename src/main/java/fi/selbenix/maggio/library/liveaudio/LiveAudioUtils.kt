/*
 * Copies a parsed live-audio link's fields, in order, into LiveAudioMetadata.
 */
package fi.selbenix.maggio.library.liveaudio

import fi.selbenix.booklibraryui.liveaudio.LiveAudioMetadata
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

internal fun UniversalLinkParserResult.LiveAudio.toMetadata() = LiveAudioMetadata(
    url,
    isLive,
    title,
    subtitle,
    miniplayerTitle,
    coverArtUrl,
)
