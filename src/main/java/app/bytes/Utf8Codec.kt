package app.bytes

import okio.Buffer
import okio.ByteString

/**
 * Lowercase digits, indexed by nibble value, so HEX_DIGIT_CHARS[0xa] is 'a'.
 */
val HEX_DIGIT_CHARS =
        charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

/**
 * Returns the number of UTF-16 chars taken by the first `codePointCount` code points of the UTF-8
 * data `utf8`. If the data ends earlier, returns the chars counted so far.
 *
 * Returns -1 if a malformed sequence, U+FFFD or a control character other than '\n' and '\r'
 * is found before `codePointCount` code points were read.
 */
internal fun utf16Length(utf8: ByteArray, codePointCount: Int): Int {
    val length = utf8.size
    var byteIndex = 0
    var charCount = 0
    var codePointIndex = 0

    while (byteIndex < length) {
        val byteValue1 = utf8[byteIndex].toInt()
        when {
            // Bytes are signed, so any value >= 0 is a one-byte ASCII code point. Runs of ASCII
            // are consumed by the inner loop.
            byteValue1 >= 0 -> {
                // Single-byte sequence; the ASCII bytes that follow are read in the same loop.
                do {
                    val codePoint = utf8[byteIndex].toInt()
                    if (codePointIndex++ == codePointCount) {
                        return charCount
                    }
                    // `&&` binds tighter than `||`, so U+FFFD is rejected on its own. '\n' and
                    // '\r' are only exempted from the control ranges.
                    if (codePoint != '\n'.code && codePoint != '\r'.code &&
                        (codePoint in 0x00..0x1F || codePoint in 0x7F..0x9F) || codePoint == 0xFFFD
                    ) {
                        return -1
                    }
                    charCount += if (codePoint < 0x10000) 1 else 2
                    byteIndex += 1
                } while (byteIndex < length && utf8[byteIndex] >= 0)
            }
            // Arithmetic shift of the signed lead byte gives -2 only for 0xC0..0xDF (110xxxxx).
            // For example, 0xC3 is -61, and -61 shr 5 is -2.
            byteValue1 shr 5 == -2 -> {
                // Start of a two-byte sequence.

                // Not enough remaining bytes to hold the next part after this?
                if (length <= byteIndex + 1) {
                    // Malformed or truncated data fails only when it occurs before
                    // `codePointCount` code points were read. Otherwise the count so far is
                    // returned.
                    return if (codePointIndex == codePointCount) charCount else -1
                }

                val byteValue2 = utf8[byteIndex + 1].toInt()

                // Check that this is part of a valid multi-byte sequence
                if (byteValue2 and 0xc0 != 0x80) {
                    return if (codePointIndex == codePointCount) charCount else -1
                }

                // The infix `and`, `shl` and `or` have equal precedence and group left to right.
                // For C3 A9: (0x03 shl 6) or 0x29 gives 0xE9.
                val codePoint = byteValue1 and 0x1f shl 6 or (byteValue2 and 0x3f)

                // Overlong encoding.
                if (codePoint < 0x80) {
                    return if (codePointIndex == codePointCount) charCount else -1
                }

                if (codePointIndex++ == codePointCount) {
                    return charCount
                }
                if (codePoint != '\n'.code && codePoint != '\r'.code &&
                    (codePoint in 0x00..0x1F || codePoint in 0x7F..0x9F) || codePoint == 0xFFFD
                ) {
                    return -1
                }
                charCount += if (codePoint < 0x10000) 1 else 2
                byteIndex += 2
            }
            // -2 here matches only lead bytes 0xE0..0xEF (1110xxxx).
            byteValue1 shr 4 == -2 -> {
                // Start of a three-byte sequence.

                // Not enough remaining bytes to hold the next parts after this?
                if (length <= byteIndex + 2) {
                    return if (codePointIndex == codePointCount) charCount else -1
                }

                val byteValue2 = utf8[byteIndex + 1].toInt()

                // Check that this is part of a valid multi-byte sequence
                if (byteValue2 and 0xc0 != 0x80) {
                    return if (codePointIndex == codePointCount) charCount else -1
                }

                val byteValue3 = utf8[byteIndex + 2].toInt()

                // Check that this is part of a valid multi-byte sequence
                if (byteValue3 and 0xc0 != 0x80) {
                    return if (codePointIndex == codePointCount) charCount else -1
                }

                val codePoint = byteValue1 and 0x0f shl 12 or (byteValue2 and 0x3f shl 6) or (byteValue3 and 0x3f)

                // Overlong encoding.
                if (codePoint < 0x800) {
                    return if (codePointIndex == codePointCount) charCount else -1
                }

                // Invalid the UTF-16 range U+D800 to U+DFFF
                if (codePoint in 0xd800..0xdfff) {
                    return if (codePointIndex == codePointCount) charCount else -1
                }

                if (codePointIndex++ == codePointCount) {
                    return charCount
                }
                if (codePoint != '\n'.code && codePoint != '\r'.code &&
                    (codePoint in 0x00..0x1F || codePoint in 0x7F..0x9F) || codePoint == 0xFFFD
                ) {
                    return -1
                }
                charCount += if (codePoint < 0x10000) 1 else 2
                byteIndex += 3
            }
            // -2 matches lead bytes 0xF0..0xF7. Values from 0xF5 up decode above U+10FFFF and are
            // caught below.
            byteValue1 shr 3 == -2 -> {
                // Start of a four-byte sequence.

                // Not enough remaining bytes to hold the next parts after this?
                if (length <= byteIndex + 3) {
                    return if (codePointIndex == codePointCount) charCount else -1
                }

                val byteValue2 = utf8[byteIndex + 1].toInt()

                // Check that this is part of a valid multi-byte sequence
                if (byteValue2 and 0xc0 != 0x80) {
                    return if (codePointIndex == codePointCount) charCount else -1
                }

                val byteValue3 = utf8[byteIndex + 2].toInt()

                // Check that this is part of a valid multi-byte sequence
                if (byteValue3 and 0xc0 != 0x80) {
                    return if (codePointIndex == codePointCount) charCount else -1
                }

                val byteValue4 = utf8[byteIndex + 3].toInt()

                // Check that this is part of a valid multi-byte sequence
                if (byteValue4 and 0xc0 != 0x80) {
                    return if (codePointIndex == codePointCount) charCount else -1
                }

                val codePoint = byteValue1 and 0x07 shl 18 or (byteValue2 and 0x3f shl 12) or
                        (byteValue3 and 0x3f shl 6) or (byteValue4 and 0x3f)

                // Beyond U+10FFFF
                if (codePoint > 0x10ffff) {
                    return if (codePointIndex == codePointCount) charCount else -1
                }

                // Invalid the UTF-16 range U+D800 to U+DFFF
                if (codePoint in 0xd800..0xdfff) {
                    return if (codePointIndex == codePointCount) charCount else -1
                }

                // Overlong encoding.
                if (codePoint < 0x10000) {
                    return if (codePointIndex == codePointCount) charCount else -1
                }

                if (codePointIndex++ == codePointCount) {
                    return charCount
                }
                if (codePoint != '\n'.code && codePoint != '\r'.code &&
                    (codePoint in 0x00..0x1F || codePoint in 0x7F..0x9F) || codePoint == 0xFFFD
                ) {
                    return -1
                }
                // A valid four-byte code point is always >= 0x10000, so it adds 2 chars (a
                // surrogate pair).
                charCount += if (codePoint < 0x10000) 1 else 2
                byteIndex += 4
            }

            // Invalid lead byte.
            else -> {
                // A continuation byte (0x80..0xBF) or a byte 0xF8..0xFF in lead position.
                return if (codePointIndex == codePointCount) charCount else -1
            }
        }
    }
    // The data ended before `codePointCount` code points were read.
    return charCount
}

/**
 * Copies `byteCount` bytes of this string, starting at `offset`, into `buffer`.
 */
fun ByteString.commonWrite(buffer: Buffer, offset: Int, byteCount: Int) {
    buffer.write(data, offset, byteCount)
}

/**
 * Accepts both upper- and lowercase digits. Any other char throws IllegalArgumentException.
 */
internal fun Char.hexValue(): Int = when (this) {
    in '0'..'9' -> this - '0'
    in 'a'..'f' -> this - 'a' + 10
    in 'A'..'F' -> this - 'A' + 10
    else -> throw IllegalArgumentException("Unexpected hex digit: $this")
}
