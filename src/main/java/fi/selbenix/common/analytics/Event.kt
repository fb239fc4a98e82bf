package fi.selbenix.common.analytics

/** An analytics event: a name and its attributes. withAttribute gives a new event, this one is unchanged. */
class Event private constructor(val name: String, val attributes: Map<String, Any?>) {

    fun withAttribute(key: String, value: Any?): Event = Event(name, attributes + (key to value))

    override fun toString(): String = "Event(name='$name', attributes=$attributes)"

    companion object {
        @JvmStatic
        fun create(name: String): Event = Event(name, emptyMap())
    }
}
