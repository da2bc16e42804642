package com.daldemex.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The saved ratings: the JSON array "entries" of the "ratings" preferences, where CallRewards
 * appends them.
 */
object RatingStore {
    private val lock = Any()

    /** An unreadable stored value reads as an empty list rather than failing the caller. */
    fun read(context: Context): JSONArray = try {
        JSONArray(context.getSharedPreferences("ratings", Context.MODE_PRIVATE).getString("entries", "[]"))
    } catch (_: Exception) {
        JSONArray()
    }

    /** Entries that are not objects are skipped. */
    fun list(array: JSONArray): List<JSONObject> = (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    /** Changes the record with the given id and writes the array back; false when none matches. */
    fun update(context: Context, id: String, change: (JSONObject) -> Unit): Boolean = synchronized(lock) {
        val entries = read(context)
        val record = list(entries).firstOrNull { it.optString("id") == id } ?: return false
        change(record)
        context.getSharedPreferences("ratings", Context.MODE_PRIVATE).edit()
            .putString("entries", entries.toString()).commit()
    }
}
