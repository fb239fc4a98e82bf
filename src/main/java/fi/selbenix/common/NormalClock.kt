package fi.selbenix.common

/** The clock that follows the system time; the one the program uses outside tests. */
class NormalClock
