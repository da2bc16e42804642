/*
 * Holds six fixed colour themes and stores the user's choice as an id string in private
 * preferences. The stored value is either a theme id or the special "surprise" value, and save
 * rejects anything else. selected turns the stored value into a Theme, and label turns it into a
 * display name.
 */
package com.daldemex.app

import android.content.Context

object GraphicStyle {
    data class Theme(
        val id: String,
        val name: String,
        val description: String,
        val dark: Int,
        val light: Int,
        val accent: Int,
        val paper: Int,
        val foreground: Int
    )

    val all = listOf(
        Theme("aurora", "Cristal Aurora", "Cristal translúcido y brillos suaves", 0xFF111934.toInt(), 0xFF853BDA.toInt(), 0xFF64FAEA.toInt(), 0xD9FFFFFF.toInt(), 0xFF14172F.toInt()),
        Theme("neon", "Neón Pulse", "Electricidad, fiesta y luces vivas", 0xFF090E28.toInt(), 0xFF2E1454.toInt(), 0xFFFF4CC6.toInt(), 0xEE16122F.toInt(), 0xFFFFFFFF.toInt()),
        Theme("noir", "Noir Gold", "Elegancia negra y detalles dorados", 0xFF08090F.toInt(), 0xFF232432.toInt(), 0xFFEEC889.toInt(), 0xF51A1B25.toInt(), 0xFFFFF5E3.toInt()),
        Theme("holo", "Holograma", "Tonos futuristas y energía fría", 0xFF10344C.toInt(), 0xFF5C57AC.toInt(), 0xFFB4FFF9.toInt(), 0xE4D8F8FF.toInt(), 0xFF12253F.toInt()),
        Theme("sunset", "Sunset Club", "Degradados cálidos y actitud festival", 0xFF6E1654.toInt(), 0xFFFF8147.toInt(), 0xFFFFE78B.toInt(), 0xEEFFF4E8.toInt(), 0xFF4D1840.toInt()),
        Theme("pearl", "Perla", "Limpieza editorial con color delicado", 0xFF515D91.toInt(), 0xFFB6A7CE.toInt(), 0xFFDBF8FF.toInt(), 0xFFFEFCFF.toInt(), 0xFF302748.toInt())
    )

    /**
     * The fallback after getString covers a null result, so callers always get a string.
     */
    fun preference(context: Context): String = context.getSharedPreferences("graphic_style", Context.MODE_PRIVATE)
        .getString("selected", "aurora") ?: "aurora"

    fun save(context: Context, id: String) {
        // An unknown id throws IllegalArgumentException before anything is written, and the
        // previous choice stays.
        require(id == "surprise" || all.any { it.id == id })
        context.getSharedPreferences("graphic_style", Context.MODE_PRIVATE).edit().putString("selected", id).apply()
    }

    fun selected(context: Context): Theme {
        val preference = preference(context)
        // With "surprise", each call draws a new random theme, so two calls can disagree. A stored
        // id missing from the list falls back to the first theme.
        return if (preference == "surprise") all.random() else all.firstOrNull { it.id == preference } ?: all.first()
    }

    fun label(context: Context): String {
        val preference = preference(context)
        // Uses the same fallback as selected, but "surprise" gives a fixed text instead of a
        // random name.
        return if (preference == "surprise") "Sorpresa: los seis diseños" else (all.firstOrNull { it.id == preference } ?: all.first()).name
    }
}
