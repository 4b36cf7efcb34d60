/*
 * Stores app settings as JSON strings in private SharedPreferences so they survive restarts. Each
 * property reads its stored JSON once, when RetainedPreferences is built, and falls back to a
 * default. Every assignment writes the value back, and apply saves it to disk asynchronously. The
 * properties are inner classes, so they share one preferences instance and one Gson.
 */
package no.telriza.optimalist.client

import android.content.Context

import com.google.gson.Gson

import java.util.UUID

import no.telriza.optimalist.common.ListItem

/**
 * A class for retaining properties between app launches.
 */
class RetainedPreferences(
    context: Context
) {
    /**
     * Must be declared before the properties, because each one reads it while being constructed.
     */
    private val appPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    val list = Property(Array<ListItem>::class.java, "list", arrayOf())
    val server = Property(STRING, "server", "optimalist-server.example")
    val sharedListId = NullableProperty(STRING, "listId", null)
    /**
     * A new random id is generated on each launch, but it is used only once: initValue saves it on
     * first launch, and later launches read back the stored id.
     */
    val userId = Property(STRING, "userId", UUID.randomUUID().toString())
    val messageBuffer = Property(Array<String>::class.java, "messageBuffer", arrayOf())

    fun pushToMessageBuffer(message: String) {
        // Assigns a whole new array so the setter saves it; changing the array in place would not
        // persist.
        val messages = messageBuffer.value.toMutableList()
        messages.add(message)
        messageBuffer.value = messages.toTypedArray()
    }

    inner class Property<T>(
        private val classOfT: Class<T>,
        key: String,
        private val defaultValue: T
    ) : PropertyBase<T>(key) {
        var value = initValue()
            set(value) {
                field = value
                appPreferences.edit().putString(key, gson.toJson(value)).apply()
            }

        private fun initValue(): T {
            val stored = readString()
            val value = if(stored == null) defaultValue else gson.fromJson(stored, classOfT)
            // Writing back at once means the default is stored on first launch.
            appPreferences.edit().putString(key, gson.toJson(value)).apply()
            return value
        }
    }
    inner class NullableProperty<T>(
        private val classOfT: Class<T>,
        key: String,
        private val defaultValue: T?
    ) : PropertyBase<T>(key) {
        var value = initValue()
            set(value) {
                field = value
                appPreferences.edit().putString(key, gson.toJson(value)).apply()
            }

        private fun initValue(): T? {
            // Unlike Property, a missing key gives null and nothing is written.
            val stored = readString() ?: return null
            return gson.fromJson(stored, classOfT)
        }
    }

    open inner class PropertyBase<T>(
        val key: String
    ) {
        fun readString() = appPreferences.getString(key, null)
        fun save(value: T) {
            val json = if(value == null) null else gson.toJson(value)
            appPreferences.edit().putString(key, json).apply()
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "optimalist"
        private val STRING = String::class.java
        private val gson = Gson()
    }
}
