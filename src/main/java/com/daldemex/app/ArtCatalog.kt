/*
 * Keeps a fixed list of art categories, checks which of them have assets installed, and picks
 * bitmaps to show by rotating through a queue of "category:index" tokens. The queue is stored in
 * the "art_rotation" SharedPreferences. The categories to use come from CallRewards ownership plus
 * the user's preferred category. Each picked token is drawn by LocalArtGenerator.render. pick is
 * @Synchronized because it reads the queue and writes it back.
 */
package com.daldemex.app

import android.content.Context
import android.graphics.Bitmap
import java.util.Collections

object ArtCatalog {
    data class Category(val id: String, val name: String, val emoji: String, val accent: Int, val price: Int = CallRewards.PACK_PRICE)

    /**
     * "momentos" is priced 0 and "quimica" 1000; every other entry takes the default PACK_PRICE.
     */
    val categories = listOf(
        Category("momentos", "Momentos", "✦", 0xFF64FAEA.toInt(), 0),
        Category("halloween", "Halloween", "🎃", 0xFFFFA442.toInt()),
        Category("navidad", "Navidad", "🎄", 0xFF7CE9B1.toInt()),
        Category("finano", "Año Nuevo", "🎉", 0xFFFFD180.toInt()),
        Category("amor", "San Valentín", "❤️", 0xFFFF74B6.toInt()),
        Category("carnaval", "Carnaval", "🎭", 0xFFC58BFF.toInt()),
        Category("primavera", "Primavera", "🌸", 0xFFFFB5D3.toInt()),
        Category("verano", "Verano", "☀️", 0xFF7FE7FF.toInt()),
        Category("cumple", "Cumpleaños", "🎂", 0xFFFFC078.toInt()),
        Category("animales", "Animalitos", "🐶", 0xFFB4E38B.toInt()),
        Category("galaxia", "Galaxia", "🚀", 0xFFA6ABFF.toInt()),
        Category("quimica", "Química de una llamada", "⚗️", 0xFFFF8AE7.toInt(), 1000)
    )

    /**
     * Returns true only for a listed id whose seed asset art/seeds/<id>.webp opens; any exception
     * while opening counts as false, and this holds for "momentos" too.
     */
    fun installed(context: Context, category: String): Boolean =
        category in categories.map { it.id } && runCatching { context.assets.open("art/seeds/$category.webp").use { true } }.getOrDefault(false)

    /**
     * "momentos" yields only the sorted .webp files under art/free, with no seed. Other categories
     * yield their seed first, then sorted variants.
     */
    fun sources(context: Context, category: String): List<String> {
        if (category == "momentos") {
            return context.assets.list("art/free").orEmpty().filter { it.endsWith(".webp") }.sorted()
                .map { "art/free/$it" }
        }
        val folder = "art/variants/$category"
        val base = listOf("art/seeds/$category.webp")
        val variants = context.assets.list(folder).orEmpty().filter { it.endsWith(".webp") }.sorted()
            .map { "$folder/$it" }
        return base + variants
    }

    fun preview(context: Context, category: String): Bitmap? = runCatching {
        // Masking the sign bit before % 100 gives each category a fixed index in 0..99.
        LocalArtGenerator.render(context, category, (category.hashCode() and 0x7fffffff) % 100, 180, 225)
    }.getOrNull()

    @Synchronized
    fun pick(context: Context, consume: Boolean): Bitmap? {
        val prefs = context.getSharedPreferences("art_rotation", Context.MODE_PRIVATE)
        val preferred = prefs.getString("category", "all") ?: "all"
        // "quimica" joins the owned set only when it is the preferred category and
        // chemistryAvailable; every candidate must still be installed.
        val available = (CallRewards.owned(context) + if (preferred == "quimica" && CallRewards.chemistryAvailable(context)) setOf("quimica") else emptySet())
            .filter { installed(context, it) }
        if (available.isEmpty()) return null
        // Any queue or last_visual saved under another schema value is discarded once.
        if (prefs.getInt("rotation_schema", 0) != 3) {
            prefs.edit().remove("queue").remove("last_visual").putInt("rotation_schema", 3).apply()
        }
        // A preferred, available category narrows rotation to itself; "all" or an unavailable
        // choice uses every available category.
        val categories = if (preferred in available) listOf(preferred) else available.sorted()
        val variantCounts = categories.associateWith { sources(context, it).size.coerceAtLeast(1) }
        // Tokens sharing a source variant compare equal, e.g. with 4 sources "navidad:37" maps to
        // "navidad:1". Counts are at least 1, so the modulo never divides by zero.
        fun visual(token: String) = "${token.substringBefore(':')}:${token.substringAfter(':').toInt() % variantCounts.getValue(token.substringBefore(':'))}"
        val cycle = categories.flatMap { category -> (0..99).map { "$category:$it" } }
        // Saved tokens outside the current cycle, such as those of categories no longer available,
        // are dropped.
        val queued = (prefs.getString("queue", "") ?: "").split(',').filter { it in cycle }.distinct().toMutableList()
        // A refill deals rounds of one token per visual, so tokens next to each other inside a
        // round differ. The swap keeps a round from starting with the visual that ended the
        // previous one.
        if (queued.isEmpty()) {
            val groups = cycle.shuffled().groupBy(::visual).mapValues { it.value.toMutableList() }.toMutableMap()
            var lastVisual = prefs.getString("last_visual", "")
            while (groups.isNotEmpty()) {
                val visuals = groups.keys.shuffled().toMutableList()
                if (visuals.size > 1 && visuals.first() == lastVisual) Collections.swap(visuals, 0, 1)
                visuals.forEach {
                    lastVisual = it
                    val values = groups.getValue(it)
                    queued += values.removeAt(0)
                    if (values.isEmpty()) groups.remove(it)
                }
            }
        }
        val previousVisual = prefs.getString("last_visual", "")
        // Brings forward the first token unlike the last shown visual; -1 or 0 leaves the order
        // unchanged.
        val differentVisual = queued.indexOfFirst { visual(it) != previousVisual }
        if (differentVisual > 0) Collections.swap(queued, 0, differentVisual)
        prefs.edit().putString("queue", queued.joinToString(",")).apply()
        val token = queued.first()
        val result = runCatching {
            LocalArtGenerator.render(context, token.substringBefore(':'), token.substringAfter(':').toInt())
        }.getOrNull()
        // Only a consumed, successful render removes the token. Otherwise the same token comes
        // first on the next call.
        if (consume && result != null) {
            queued.removeAt(0)
            prefs.edit()
                .putString("queue", queued.joinToString(","))
                .putString("last", token)
                .putString("last_visual", visual(token))
                .apply()
        }
        return result
    }
}
