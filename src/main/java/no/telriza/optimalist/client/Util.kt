/*
 * Small helpers: a lowercase id built from a label's letters plus a random suffix, a TimerTask
 * wrapper around a lambda, and a write of a string to an app-private file.
 */
package no.telriza.optimalist.client

import android.content.Context

import java.util.Locale
import java.util.TimerTask

import no.telriza.optimalist.common.getRandomString

/**
 * Example: "Milk 2L" keeps only its letters, "MilkL", and becomes "milkl-" followed by 4 random
 * characters.
 */
fun getRandomId(label: String): String {
    var text = label
    var i = 0
    while(i < text.length) {
        // After a removal i stays put, because the next character has moved into slot i.
        if(!text[i].isLetter()) text = text.removeRange(i, i+1)
        else i++
    }
    text = text.lowercase(Locale.ROOT)
    return text + "-" + getRandomString(4)
}

fun makeTimerTask(action: () -> Unit): TimerTask {
    return object : TimerTask() {
        override fun run() {
            action()
        }
    }
}

fun writeFile(context: Context, fileName: String, data: String) {
    // MODE_PRIVATE replaces any earlier contents of the file.
    val output = context.openFileOutput(fileName, Context.MODE_PRIVATE)
    output.write(data.toByteArray())
    output.flush()
    output.close()
}
