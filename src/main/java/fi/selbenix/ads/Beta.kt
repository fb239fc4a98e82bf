package fi.selbenix.ads

/** Marks ad calls whose form may still change. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS)
annotation class Beta
