package fi.selbenix.common

/** A boolean that a lambda or an anonymous class can change from inside. */
class MutableBoolean(var value: Boolean)
