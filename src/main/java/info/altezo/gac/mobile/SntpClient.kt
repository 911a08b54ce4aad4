/*
 * Queries an NTP server over UDP with one 48-byte client packet and works out the server time from
 * the four packet timestamps. requestTime stores its results in the instance fields. The
 * companion's requestTimeAsync runs it on a shared thread and saves the difference from the local
 * clock in App. getCorrectedCurrentTime then adds that difference to the system clock. Helper
 * methods convert between NTP's seconds-since-1900 fixed-point form and Unix milliseconds.
 */
package info.altezo.gac.mobile

import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.Executors

class SntpClient {
    private var ntpTime = 0L
    private var ntpTimeReference = 0L
    private var roundTripTime = 0L

    // reads four bytes as an unsigned big-endian value
    private fun read(buffer: ByteArray, offset: Int): Long {
        val zero: Int = buffer[offset].toInt()
        val one: Int = buffer[offset + 1].toInt()
        val two: Int = buffer[offset + 2].toInt()
        val three: Int = buffer[offset + 3].toInt()
        // Each branch gives the same result as and 0xff, so byte -1 becomes 0x7f + 0x80 = 255.
        return ((if ((zero and 0x80) == 0x80) (zero and 0x7f) + 0x80 else zero).toLong() shl 24) or
                ((if ((one and 0x80) == 0x80) (one and 0x7f) + 0x80 else one).toLong() shl 16) or
                ((if ((two and 0x80) == 0x80) (two and 0x7f) + 0x80 else two).toLong() shl 8) or
                (if ((three and 0x80) == 0x80) (three and 0x7f) + 0x80 else three).toLong()
    }

    private fun readTime(buffer: ByteArray, offset: Int): Long {
        val fractional: Long = read(buffer, offset + 4)
        // A fraction of 2^31 adds 500 ms, since the 32-bit fraction counts 1/2^32 of a second.
        return (read(buffer, offset) - SECONDS_1900_TO_1970) * 1000 + (fractional * 1000 / (1L shl 32))
    }

    private fun writeTime(buffer: ByteArray, offset: Int, current: Long) {
        var index = offset
        val seconds: Long = current / 1000L
        val milliseconds = current - seconds * 1000L
        var timeOffset = seconds + SECONDS_1900_TO_1970
        buffer[index++] = (timeOffset shr 24).toByte()
        buffer[index++] = (timeOffset shr 16).toByte()
        buffer[index++] = (timeOffset shr 8).toByte()
        buffer[index++] = (timeOffset shr 0).toByte()
        // Milliseconds are scaled to a 32-bit fraction, so 500 ms gives 2^31. Only its upper three
        // bytes are written.
        timeOffset = (milliseconds shl 32) / 1000
        buffer[index++] = (timeOffset shr 24).toByte()
        buffer[index++] = (timeOffset shr 16).toByte()
        buffer[index++] = (timeOffset shr 8).toByte()
        // the lowest byte of the fraction is random
        val fraction: Long = (Math.random() * 0xFF).toLong()
        buffer[index] = fraction.toByte()
    }

    fun requestTime(ntpHost: String, timeout: Int): Boolean {
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket()
            socket.soTimeout = timeout
            val address: InetAddress = InetAddress.getByName(ntpHost)
            val buffer = ByteArray(NTP_PACKET_SIZE)
            val request = DatagramPacket(buffer, buffer.size, address, NTP_PORT)
            // Mode 3 goes in the low three bits and version 3 in bits 3 to 5, which gives 0x1B.
            buffer[0] = (NTP_MODE_CLIENT or (NTP_VERSION shl 3)).toByte()
            val requestTimeValue: Long = System.currentTimeMillis()
            // Elapsed-realtime ticks keep increasing through wall-clock changes, so the measured
            // round trip stays valid.
            val requestTicks: Long = SystemClock.elapsedRealtime()
            writeTime(buffer, 40, requestTimeValue)
            socket.send(request)
            // The reply is read into the same buffer and overwrites the request.
            val response = DatagramPacket(buffer, buffer.size)
            socket.receive(response)
            val responseTicks: Long = SystemClock.elapsedRealtime()
            // The local receive time is the request wall time plus the elapsed ticks, not a fresh
            // reading of the clock.
            val responseTimeValue: Long = requestTimeValue + (responseTicks - requestTicks)
            val originate: Long = readTime(buffer, 24)
            val receive: Long = readTime(buffer, 32)
            val transmit: Long = readTime(buffer, 40)
            // The server's processing time, transmit minus receive, is taken out of the round
            // trip.
            roundTripTime = (responseTicks - requestTicks) - (transmit - receive)
            // For example, originate 1000, receive 1600, transmit 1610 and response 1200 give (600
            // + 410) / 2 = 505, so ntpTime is 1705.
            val clockOffset: Long = ((receive - originate) + (transmit - responseTimeValue)) / 2
            ntpTime = responseTimeValue + clockOffset
            ntpTimeReference = responseTicks
        } catch (e: Exception) {
            socket?.close()
            throw e
        }
        socket?.close()
        return true
    }

    fun getNtpTime(): Long {
        return ntpTime
    }

    companion object {
        /**
         * One shared thread runs requests from all callers one after another.
         */
        private val executor = Executors.newSingleThreadExecutor()

        private const val NTP_PORT = 123
        private const val NTP_MODE_CLIENT = 3
        private const val NTP_VERSION = 3
        private const val NTP_PACKET_SIZE = 48
        // NTP timestamps count seconds from 1900
        private const val SECONDS_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L

        /**
         * Requests run one at a time on a single background thread with a 5000 ms timeout. A
         * network failure fails the Task. On success the offset from the local clock is stored in
         * App.getTimeDelta().
         */
        fun requestTimeAsync(host: String): Task<Long> {
            return Tasks.call(executor) {
                val client = SntpClient()
                if (client.requestTime(host, 5000)) {
                    App.setTimeDelta(client.ntpTime - System.currentTimeMillis())
                    client.ntpTime
                } else 0L
            }
        }

        fun getCorrectedCurrentTime(): Long {
            // Adds the delta that App holds, which requestTimeAsync sets after a successful sync.
            return System.currentTimeMillis() + App.getTimeDelta()
        }
    }
}
