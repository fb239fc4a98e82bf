package fi.selbenix.common.appconfig.n3k

/** A News3000 feed layout specification, as Gson reads it from a config asset or from the app config. */
class LayoutSpecification
