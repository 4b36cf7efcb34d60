/*
 * Turns objects into JSON envelopes that pair the runtime class name with a Gson tree of the
 * object, and back again. Receivers call parse first, then fromJson, which reloads the named class
 * and decodes the data into it. objToString writes plain JSON without the envelope.
 */
package no.telriza.optimalist.common

import com.google.gson.Gson
import com.google.gson.JsonElement
import no.telriza.optimalist.common.msg.OptimalistMessage

class Serializer {
    
    companion object {
        
        private val gson = Gson()
        
        fun toJson(src: Any): String {
            val name: String = src::class.java.name
            val element: JsonElement = gson.toJsonTree(src)
            val obj = ParsedObj(name, element)
            return gson.toJson(obj)
        }
    
        fun parse(src: String): ParsedObj {
            return gson.fromJson(src, ParsedObj::class.java)
        }
        
        fun <T> fromJson(src: ParsedObj): T {
            // The class is loaded without initializing it, so a name that fails the check below
            // runs no static code.
            val type = Class.forName(src.className, false, OptimalistMessage::class.java.classLoader)
            require(OptimalistMessage::class.java.isAssignableFrom(type)) {
                "Unsupported message type: ${src.className}"
            }
            return gson.fromJson(src.data, type) as T
        }
        
        fun objToString(obj: Any): String {
            return gson.toJson(obj)
        }
        
    }
    
}
