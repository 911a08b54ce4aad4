package app.accounts

import org.json.JSONArray
import org.json.JSONObject

/**
 * Top-level function to convert a JSONArray to a List.
 * Recursively handles nested objects and nested arrays.
 */
fun JSONArray.toList(): ArrayList<Any?> {
    val list = ArrayList<Any?>()
    val size = this.length()
    if (size > 0) {
        (0..size-1).forEach { i ->
            val any = this.get(i)
            // Other values are added unchanged, so a JSON null stays JSONObject.NULL rather than
            // becoming a Kotlin null.
            when(any) {
                is JSONObject -> list.add(any.toMap())
                is JSONArray -> list.add(any.toList())
                else -> list.add(any)
            }
        }
    }
    return list
}

/**
 * Top-level function to convert a JSONObject to a Map.
 * Recursively handles nested objects and nested arrays.
 */
fun JSONObject.toMap(): HashMap<String, Any> {
    val map = HashMap<String, Any>()
    val keys = this.keys()
    // Keys go into a HashMap, so the JSON key order is not kept.
    keys.forEach { key ->
        when(val value = this[key]) {
            is JSONObject -> map[key] = value.toMap()
            is JSONArray -> map[key] = value.toList()
            else -> map[key] = value
        }
    }
    return map
}
