package app.bytes

import okio.Buffer
import okio.asUtf8ToByteArray

internal val HEX_DIGITS = "0123456789abcdef".asUtf8ToByteArray()

internal fun Buffer.readUtf8Line(newline: Long): String {
    return when {
        // `newline` is the index of a '\n' in this buffer. A '\r' just before it is dropped too,
        // so "\r\n" and "\n" endings give the same text.
        newline > 0 && this[newline - 1] == '\r'.code.toByte() -> {
            // Read everything until '\r\n', then skip the '\r\n'.
            val result = readUtf8(newline - 1L)
            skip(2L)
            result
        }
        else -> {
            // Read everything until '\n', then skip the '\n'.
            val result = readUtf8(newline)
            skip(1L)
            result
        }
    }
}
