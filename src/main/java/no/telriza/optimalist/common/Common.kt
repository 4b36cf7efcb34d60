/*
 * Groups fixed constants in one object, including the UTF-8 charset.
 */
package no.telriza.optimalist.common

import java.nio.charset.Charset

object Common {
    const val URL = "server.example"
    const val PORT = 6973
    val CHARSET: Charset = Charsets.UTF_8
    const val CURRENT_VERSION = 20220427
}
