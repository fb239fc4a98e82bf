package fi.selbenix.editions.reader.editions.compose

/**
 * Space around an item inside its slot of the layout, in pixels.
 */
internal data class Padding(val left: Float, val top: Float, val right: Float, val bottom: Float) {

    constructor(left: Int, top: Int, right: Int, bottom: Int) :
        this(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

    val width: Float
        get() = left + right

    companion object {
        val Zero = Padding(0f, 0f, 0f, 0f)
    }
}
