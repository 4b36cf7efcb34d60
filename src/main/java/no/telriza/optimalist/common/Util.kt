/*
 * Small helpers for random lowercase strings, a local timestamp string and a throwable's full
 * stack trace as text.
 */
package no.telriza.optimalist.common

import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

fun getRandomString(length: Int): String {
    val ret = StringBuilder(length)
    repeat(length) {
        // Math.random() is below 1, so the offset runs 0 to 25, giving 'a' through 'z'.
        ret.append('a' + (Math.random() * ('z' - 'a' + 1)).toInt())
    }
    return ret.toString()
}

fun getTimestampString(): String {
    val timeNow = LocalDateTime.now()
    return timeNow.format(DateTimeFormatter.ofPattern("uuuu-MM-dd_HH-mm-ss"))
}

fun getExceptionString(throwable: Throwable): String {
    StringWriter().use { writer ->
        throwable.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }
}
