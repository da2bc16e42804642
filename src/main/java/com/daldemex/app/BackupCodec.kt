/*
 * Turns backup text into a JSONArray of reviews. The size is capped while the text is read, and
 * nesting depth is checked before any JSON parsing. Each entry is then rebuilt as a fresh object
 * holding only validated fields. read feeds parse, and parse can also be called directly.
 */
package com.daldemex.app

import java.io.Reader
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Streams and bounds backups before expensive decoding, and rejects structural abuse. */
object BackupCodec {
    private const val MAX_BACKUP_BYTES = 5_000_000
    private const val MAX_REVIEWS = 10_000

    /**
     * The limit counts chars, not bytes, and is checked before each append.
     */
    fun read(reader: Reader): JSONArray {
        val text = buildString {
            val buffer = CharArray(4096)
            var total = 0
            while (true) {
                val count = reader.read(buffer)
                if (count == -1) break
                total += count
                require(total <= MAX_BACKUP_BYTES) { "Copia demasiado grande" }
                append(buffer, 0, count)
            }
        }
        return parse(text)
    }

    fun parse(raw: String): JSONArray {
        require(raw.length <= MAX_BACKUP_BYTES) { "Copia demasiado grande" }
        // Brackets inside quoted text are ignored, and the escape flag skips quotes written as \".
        // Depth over 16 fails, as does a closer without a matching opener.
        var depth = 0
        var inText = false
        var escaped = false
        for (char in raw) {
            if (inText) {
                when {
                    escaped -> escaped = false
                    char == '\\' -> escaped = true
                    char == '"' -> inText = false
                }
            } else when (char) {
                '"' -> inText = true
                '[', '{' -> { depth++; require(depth <= 16) { "Copia demasiado anidada" } }
                ']', '}' -> { depth--; require(depth >= 0) { "Formato incorrecto" } }
            }
        }
        val source = JSONArray(raw)
        require(source.length() <= MAX_REVIEWS) { "Demasiadas valoraciones" }
        val ids = mutableSetOf<String>()
        val result = JSONArray()
        for (index in 0 until source.length()) {
            // One entry that is not an object rejects the whole backup.
            val original = source.optJSONObject(index) ?: error("Formato de valoración incorrecto")
            val rating = original.optInt("rating")
            // The rating must be a JSON number from 1 to 5, so the string "4" fails. 4.5 passes
            // here as optInt 4, then fails the whole-number check against getDouble 4.5.
            require(rating in 1..5 && original.opt("rating") is Number) { "Puntuación no válida" }
            require(rating.toDouble() == original.getDouble("rating")) { "Puntuación no entera" }
            val safe = JSONObject().put("rating", rating)
            // Missing text fields become empty strings, each capped at its own limit.
            mapOf("contact" to 500, "phone" to 100, "review" to 5_000, "mood" to 40, "date" to 80).forEach { (field, limit) ->
                val value = original.optString(field, "")
                require(value.length <= limit) { "Campo demasiado largo" }
                safe.put(field, value)
            }
            require(safe.getString("date").isNotBlank()) { "Falta la fecha" }
            // An id failing the pattern, or repeating an earlier entry's id, is replaced by a
            // random UUID.
            var id = original.optString("id").takeIf { it.matches(Regex("[A-Za-z0-9-]{1,100}")) } ?: UUID.randomUUID().toString()
            if (!ids.add(id)) id = UUID.randomUUID().toString().also { ids += it }
            safe.put("id", id)
                .put("favorite", original.optBoolean("favorite", false))
                .put("shared", original.optBoolean("shared", false))
                .put("duration", original.optLong("duration", -1L).coerceAtLeast(-1L))
            // The timestamp is copied only when non-negative.
            original.optLong("timestamp", -1L).takeIf { it >= 0 }?.let { safe.put("timestamp", it) }
            result.put(safe)
        }
        return result
    }
}
