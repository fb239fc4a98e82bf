/*
 * Decorates analytics events and sends them out to every logger. write() copies the shared
 * attributes under the object's lock and adds the session and screen ids when the coordinators
 * have them. The event id decorator then finishes the event, and each logger receives it. The
 * session methods drive the session id coordinator, and endSession() also flushes every logger.
 */
package fi.selbenix.maggio.library.event

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.EventIdDecorator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import org.json.JSONObject

/**
 * The app's analytics: each event written gets the session, event and screen ids and the
 * attributes set here, and goes to every logger. Events written before configure() are logged
 * locally only.
 */
object LibraryAnalytics {
    private var loggers: List<EventLogger> = emptyList()
    private var sessionIdCoordinator: AnalyticsSessionIdCoordinator? = null
    private var eventIdDecorator: EventIdDecorator? = null
    private var screenIdCoordinator: ScreenIdCoordinator? = null
    /**
     * Insertion-ordered, so attributes are added to events in the order they were first set; a
     * later value for a key replaces the earlier one.
     */
    private val attributes = LinkedHashMap<String, Any?>()

    /**
     * True once configure() has run, because only configure() sets the session id coordinator.
     */
    val isEventLoggingConfigured: Boolean
        get() = sessionIdCoordinator != null

    fun configure(
        loggers: List<EventLogger>,
        sessionIdCoordinator: AnalyticsSessionIdCoordinator,
        eventIdDecorator: EventIdDecorator,
        screenIdCoordinator: ScreenIdCoordinator,
    ) {
        this.loggers = loggers
        this.sessionIdCoordinator = sessionIdCoordinator
        this.eventIdDecorator = eventIdDecorator
        this.screenIdCoordinator = screenIdCoordinator
    }

    @Synchronized
    fun setSignedIn(signedIn: Boolean) {
        attributes["SignedIn"] = signedIn
    }

    @Synchronized
    fun addExternalAttributes(externalAttributes: Map<String, Any?>) {
        attributes.putAll(externalAttributes)
    }

    /**
     * Each key of the object becomes an attribute of every event.
     */
    @Synchronized
    fun setExtraGlobalAttributes(json: JSONObject) {
        // A key that is already set, such as "SignedIn", is overwritten by the object's value.
        json.keys().forEach { key -> attributes[key] = json.opt(key) }
    }

    fun startSession() {
        sessionIdCoordinator?.startSession()
        write(Event.create("Session Started"))
    }

    fun resumeSession() {
        // Unlike startSession(), this writes no "Session Started" event.
        sessionIdCoordinator?.startSession()
    }

    fun endSession() {
        sessionIdCoordinator?.endSession()
        flush()
    }

    fun write(event: Event) {
        var decorated = event
        synchronized(this) {
            // Only the copying of attributes holds the lock; the ids, the decorator and the
            // loggers run outside it.
            attributes.forEach { (key, value) -> decorated = decorated.withAttribute(key, value) }
        }
        sessionIdCoordinator?.sessionId?.let { decorated = decorated.withAttribute("SessionId", it) }
        screenIdCoordinator?.screenId?.let { decorated = decorated.withAttribute("ScreenId", it) }
        eventIdDecorator?.let { decorated = it.decorate(decorated) }
        // Before configure() the logger list is empty, so the event only reaches the debug log.
        if (loggers.isEmpty()) {
            Log.debug { "Analytics event (no loggers): $decorated" }
        }
        loggers.forEach { it.log(decorated) }
    }

    fun flush() {
        loggers.forEach { it.flush() }
    }
}
