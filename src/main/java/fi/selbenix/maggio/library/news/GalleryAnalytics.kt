/*
 * The three public functions differ only in the event name. Each builds an event from the
 * article's attributes plus the navigation source, gesture, photo local name and caption, and
 * writes it through LibraryAnalytics.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.model.NewsPhoto

// Analytics events of an article's photo gallery: the article's attributes, where the gallery was
// opened from, the gesture, and the photo.

fun onGalleryOpen(navigationSource: String, gesture: String, articleAttributes: Map<String, Any>, photo: NewsPhoto) =
    writeGalleryEvent("Gallery Opened", navigationSource, gesture, articleAttributes, photo)

fun onGalleryClose(navigationSource: String, gesture: String, articleAttributes: Map<String, Any>, photo: NewsPhoto) =
    writeGalleryEvent("Gallery Closed", navigationSource, gesture, articleAttributes, photo)

fun onGalleryPhotoView(navigationSource: String, gesture: String, articleAttributes: Map<String, Any>, photo: NewsPhoto) =
    writeGalleryEvent("Gallery Photo Viewed", navigationSource, gesture, articleAttributes, photo)

private fun writeGalleryEvent(name: String, navigationSource: String, gesture: String, articleAttributes: Map<String, Any>, photo: NewsPhoto) {
    var event = Event.create(name)
    // The result of withAttribute is kept each time, so the event grows one attribute at a time.
    // The article's attributes go on first and the four gallery attributes after them.
    articleAttributes.forEach { (key, value) -> event = event.withAttribute(key, value) }
    // PhotoCaption is null when the photo has no caption.
    LibraryAnalytics.write(
        event.withAttribute("NavigationSource", navigationSource)
            .withAttribute("Gesture", gesture)
            .withAttribute("Photo", photo.localName)
            .withAttribute("PhotoCaption", photo.caption)
    )
}
