/*
 * Returns one of ten fixed name-and-phrase pairs, picked at random and formatted as "name:
 * phrase". The last picked index is kept in private preferences, so two calls in a row never
 * return the same pair.
 */
package com.daldemex.app

import android.content.Context

object ChemistryTheme {

    val entries = listOf(
        "Cocaína" to "No sé qué acelera más… pero hoy quien me puso nervioso fuiste tú.",
        "Cannabis" to "Después de hablar contigo, me quedé en las nubes.",
        "Alcohol" to "Esta conversación tuvo más vueltas que una noche de fiesta.",
        "Cafeína" to "Esta llamada me quitó el sueño.",
        "Nicotina" to "Colgué y ya tenía ganas de otra conversación contigo.",
        "MDMA" to "Hoy la llamada vino con un abrazo imaginario incluido.",
        "LSD" to "Hablar contigo fue un viaje de otro planeta.",
        "Ketamina" to "Después de esta charla, tardé un rato en volver a la Tierra.",
        "Anfetaminas" to "Empezamos hablando despacio y acabamos a mil por hora.",
        "Psilocibina" to "Entre tus historias y mis ideas, acabamos en otro universo."
    )

    fun next(context: Context): String {
        val prefs = context.getSharedPreferences("chemistry_phrases", Context.MODE_PRIVATE)
        // The default -1 matches no index, so on first use the filter below keeps all ten entries.
        val last = prefs.getInt("last", -1)
        // Evita repetir la última frase mostrada
        val index = entries.indices.filter { it != last }.random()
        // apply() updates the in-memory value at once and writes to disk in the background, so an
        // immediate next call already sees this index.
        prefs.edit().putInt("last", index).apply()
        return "${entries[index].first}: ${entries[index].second}"
    }
}
