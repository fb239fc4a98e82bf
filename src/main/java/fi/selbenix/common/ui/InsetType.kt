package fi.selbenix.common.ui

/** A side of a view whose padding follows the system bar insets. */
enum class InsetType {
    Top, Bottom, Left, Right
}
