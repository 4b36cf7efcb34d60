/*
 * Routes parsed messages to callbacks keyed by class name. process deserializes the data and calls
 * the matching callback, throwing when none is registered.
 */
package no.telriza.optimalist.common

class MsgActionMap {
    private val actions = mutableMapOf<String, ((Any) -> Unit)>()

    fun <T : Any> add(classOfT: Class<T>, callback: (T) -> Unit): MsgActionMap {
        actions[classOfT.name] = { callback(it as T) }
        return this
    }

    fun addAll(source: MsgActionMap) = apply {
        // Entries from source replace any existing entries with the same key.
        for ((key, value) in source.actions) {
            actions[key] = value
        }
    }

    fun process(data: String) {
        process(Serializer.parse(data))
    }

    fun process(data: ParsedObj) {
        val obj = Serializer.fromJson<Any>(data)
        actions[data.className]?.let { it(obj) } ?: throw Exception("No action for message: ${data.className}")
    }
}
