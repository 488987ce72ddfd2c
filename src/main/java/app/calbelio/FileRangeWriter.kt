/*
 * Streams an inclusive byte range of a file to a Ktor byte channel in 64 KiB chunks, opening and
 * closing the file on each writeTo call.
 */
package app.calbelio

import io.ktor.utils.io.writeFully
import java.io.File
import java.io.RandomAccessFile

class FileRangeWriter(val file: File, val start: Long, val end: Long) {
    // Writes the inclusive byte range [start, end] of the file to the channel.
    suspend fun writeTo(channel: io.ktor.utils.io.ByteWriteChannel) {
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            // The bounds are inclusive, so start 0 and end 99 give 100 bytes.
            var remaining = end - start + 1
            val buf = ByteArray(65536)
            while (remaining > 0) {
                val toRead = minOf(remaining, buf.size.toLong()).toInt()
                val n = raf.read(buf, 0, toRead)
                // Stops at end of file, so a range past the file's length writes fewer bytes
                // without error.
                if (n <= 0) break
                channel.writeFully(buf, 0, n)
                remaining -= n
            }
        }
    }
}
