/*
 * Pairs a message's class name with its raw JSON payload.
 */
package no.telriza.optimalist.common

import com.google.gson.JsonElement

data class ParsedObj(val className: String, val data: JsonElement)
