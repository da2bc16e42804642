/*
 * Chooses the artwork theme from the "artwork_style" preference. "same", the default, defers to
 * GraphicStyle.selected, "surprise" picks a random theme, and any other id is matched, falling
 * back to the first theme.
 */
package com.daldemex.app

import android.content.Context

object PhotoShareSettings {
    fun selected(context: Context): GraphicStyle.Theme {
        val id = context.getSharedPreferences("callme_preferences", Context.MODE_PRIVATE)
            .getString("artwork_style", "same")
        return when (id) {
            "same" -> GraphicStyle.selected(context)
            "surprise" -> GraphicStyle.all.random()
            else -> GraphicStyle.all.firstOrNull { it.id == id } ?: GraphicStyle.all.first()
        }
    }
}
