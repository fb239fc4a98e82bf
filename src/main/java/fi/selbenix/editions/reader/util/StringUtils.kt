package fi.selbenix.editions.reader.util

object StringUtils {
    /**
     * Two hex digits a byte, upper or lower case: "0aFF" gives {0x0a, 0xff}. An odd length or a
     * character that is not a hex digit throws IllegalArgumentException.
     */
    @JvmStatic
    fun hexStringToByteArray(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "Hex string has odd length" }
        return ByteArray(hex.length / 2) { i ->
            val high = Character.digit(hex[2 * i], 16)
            val low = Character.digit(hex[2 * i + 1], 16)
            require(high >= 0 && low >= 0) { "Not a hex string" }
            ((high shl 4) or low).toByte()
        }
    }
}
