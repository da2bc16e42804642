/*
 * Keeps a coin wallet and a reward ledger in shared preferences. Finished calls wait in the
 * "calls" queue, and rating one through submit moves it into the rating entries and credits
 * PER_CALL coins, once per call id. Manual ratings without a call are limited to DAILY_LIMIT per
 * calendar day and credit DAILY_FREE. Each stored rating can earn one share bonus, and coins buy
 * catalog categories through redeem. Every method that writes runs under one lock and saves with
 * commit.
 */
package com.daldemex.app

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object CallRewards {
    /**
     * JVM monitors are reentrant, so submit can call pending while it already holds this lock.
     */
    private val lock = Any()
    const val PER_CALL = 20
    const val DAILY_LIMIT = 2
    const val DAILY_FREE = 10
    const val PACK_PRICE = 60

    fun record(context: Context, timestamp: Long, seconds: Long, direction: String) {
        synchronized(lock) {
            if (seconds < 1L) return
            val prefs = context.getSharedPreferences("calls", Context.MODE_PRIVATE)
            // Stored JSON that fails to parse is treated as an empty queue.
            val old = try { JSONArray(prefs.getString("pending_calls", "[]")) } catch (_: Exception) { JSONArray() }
            // Only the last 499 stored calls are kept before the new one is added, so the queue
            // holds at most 500.
            val compact = RatingStore.list(old).takeLast(499)
            val next = JSONArray().apply { compact.forEach { put(it) } }
            next.put(JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("timestamp", timestamp)
                .put("seconds", seconds)
                .put("direction", direction))
            prefs.edit().putString("pending_calls", next.toString()).commit()
        }
    }

    fun pending(context: Context): List<JSONObject> = synchronized(lock) {
        val rewarded = context.getSharedPreferences("ratings", Context.MODE_PRIVATE)
            .getStringSet("rewarded_calls", emptySet()).orEmpty()
        val calls = try { JSONArray(context.getSharedPreferences("calls", Context.MODE_PRIVATE).getString("pending_calls", "[]")) }
        catch (_: Exception) { JSONArray() }
        // The stored order is reversed so the most recently added calls come first.
        RatingStore.list(calls).filterNot { rewarded.contains(it.optString("id")) }.reversed()
    }

    /**
     * This read is not locked; the locked methods call it while they hold the lock.
     */
    fun balance(context: Context) = context.getSharedPreferences("ratings", Context.MODE_PRIVATE).getInt("wallet_balance", 0)

    /**
     * The yyyy-MM-dd form with Locale.ROOT sorts as plain text in date order, which the
     * comparisons in manualRemaining rely on.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())

    fun manualRemaining(context: Context): Int {
        val prefs = context.getSharedPreferences("ratings", Context.MODE_PRIVATE)
        val day = prefs.getString("manual_last_day", "").orEmpty()
        val current = today()
        // A stored day later than today (clock set back) allows no manual ratings.
        if (current < day) return 0
        if (current > day) return DAILY_LIMIT
        // A stored day without a count is treated as one rating already used that day.
        val legacyUsed = if (day.isBlank()) 0 else 1
        val used = prefs.getInt("manual_used_count", legacyUsed)
        return (DAILY_LIMIT - used).coerceIn(0, DAILY_LIMIT)
    }

    fun manualAvailable(context: Context) = manualRemaining(context) > 0

    fun submitManual(context: Context, record: JSONObject): Boolean = synchronized(lock) {
        if (!manualAvailable(context)) return false
        val prefs = context.getSharedPreferences("ratings", Context.MODE_PRIVATE)
        val granted = prefs.getStringSet("manual_granted_ids", emptySet()).orEmpty().toMutableSet()
        val id = record.optString("id")
        // A blank id, or an id already granted, earns nothing.
        if (id.isBlank() || !granted.add(id)) return false
        // Removing callId keeps a manual record from passing the call-based checks in canShare.
        record.put("manual", true)
            .put("duration", -1)
            .remove("callId")
        val entries = RatingStore.read(context).put(record)
        // The count is worked out before the write: remaining 2 gives used 1, and remaining 1
        // gives used 2. On a new day remaining is DAILY_LIMIT, so the count starts again at 1.
        val used = DAILY_LIMIT - manualRemaining(context) + 1
        return prefs.edit()
            .putString("entries", entries.toString())
            .putString("manual_last_day", today())
            .putInt("manual_used_count", used)
            .putStringSet("manual_granted_ids", granted)
            .putInt("wallet_balance", (balance(context).toLong() + DAILY_FREE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            .commit()
    }

    fun owned(context: Context): Set<String> =
        context.getSharedPreferences("ratings", Context.MODE_PRIVATE)
            .getStringSet("wallet_owned", emptySet()).orEmpty() + "momentos"

    fun chemistryTrialsRemaining(context: Context): Int {
        val used = context.getSharedPreferences("ratings", Context.MODE_PRIVATE)
            .getStringSet("chemistry_trial_tokens", emptySet()).orEmpty()
        // Each distinct token uses one of five trials.
        return (5 - used.size).coerceIn(0, 5)
    }

    fun chemistryAvailable(context: Context): Boolean =
        owned(context).contains("quimica") || chemistryTrialsRemaining(context) > 0

    fun consumeChemistryTrial(context: Context, token: String): Boolean = synchronized(lock) {
        if (owned(context).contains("quimica")) return true
        if (token.isBlank()) return false
        val prefs = context.getSharedPreferences("ratings", Context.MODE_PRIVATE)
        val used = prefs.getStringSet("chemistry_trial_tokens", emptySet()).orEmpty().toMutableSet()
        // A token that was already used returns true again without using up another trial.
        if (used.contains(token)) return true
        if (used.size >= 5) return false
        used.add(token)
        prefs.edit().putStringSet("chemistry_trial_tokens", used).commit()
    }

    fun submit(context: Context, callId: String, record: JSONObject): Boolean = synchronized(lock) {
        // Only a call that is still pending, meaning not yet rewarded, can be rated.
        val call = pending(context).firstOrNull { it.optString("id") == callId } ?: return false
        val prefs = context.getSharedPreferences("ratings", Context.MODE_PRIVATE)
        val rewarded = prefs.getStringSet("rewarded_calls", emptySet()).orEmpty().toMutableSet()
        if (!rewarded.add(callId)) return false
        // The call's time, duration and direction are copied into the rating so it stays linked to
        // the call.
        record.put("callId", callId)
            .put("callTimestamp", call.optLong("timestamp"))
            .put("duration", call.optLong("seconds"))
            .put("direction", call.optString("direction"))
        val entries = RatingStore.read(context).put(record)
        val coins = (balance(context).toLong() + PER_CALL).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        return prefs.edit().putString("entries", entries.toString()).putInt("wallet_balance", coins)
            .putStringSet("rewarded_calls", rewarded).commit()
    }

    fun canShare(context: Context, record: JSONObject): Boolean = synchronized(lock) {
        val callId = record.optString("callId")
        val prefs = context.getSharedPreferences("ratings", Context.MODE_PRIVATE)
        // A record counts as manual only if it is flagged manual and its id was granted by
        // submitManual.
        val manual = record.optBoolean("manual") && prefs.getStringSet("manual_granted_ids", emptySet())
            .orEmpty().contains(record.optString("id"))
        if (!manual) {
            if (callId.isBlank()) return false
            if (!prefs.getStringSet("rewarded_calls", emptySet()).orEmpty().contains(callId)) return false
        }
        // The record must also be among the stored entries with the same id, matching either the
        // manual flag or the callId.
        return RatingStore.list(RatingStore.read(context)).any {
            it.optString("id") == record.optString("id") &&
                if (manual) it.optBoolean("manual") else it.optString("callId") == callId
        }
    }

    fun rewardShare(context: Context, id: String, destination: String): Int = synchronized(lock) {
        // Two destination packages pay 30 and two pay 20; any other destination pays 0 and records
        // nothing.
        val reward = when (destination) {
            "com.instagram.android", "com.facebook.katana" -> 30
            "com.whatsapp", "com.whatsapp.w4b" -> 20
            else -> return 0
        }
        val record = RatingStore.list(RatingStore.read(context)).firstOrNull { it.optString("id") == id } ?: return 0
        if (!canShare(context, record)) return 0
        val prefs = context.getSharedPreferences("ratings", Context.MODE_PRIVATE)
        val rewarded = prefs.getStringSet("share_rewarded_ids", emptySet()).orEmpty().toMutableSet()
        // Each rating id earns a share bonus once, whatever the destination.
        if (!rewarded.add(id)) return 0
        val coins = (balance(context).toLong() + reward).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        // If the commit fails, the caller gets 0 because nothing was saved.
        if (!prefs.edit().putStringSet("share_rewarded_ids", rewarded).putInt("wallet_balance", coins).commit()) return 0
        return reward
    }

    fun redeem(context: Context, category: String): Boolean = synchronized(lock) {
        if (ArtCatalog.categories.none { it.id == category }) return false
        // A category that is already owned returns true without charging again.
        if (owned(context).contains(category)) return true
        val price = ArtCatalog.categories.first { it.id == category }.price
        if (!ArtCatalog.installed(context, category) || balance(context) < price) return false
        // Because owned adds "momentos", the saved set stores it as well.
        val set = owned(context).toMutableSet().apply { add(category) }
        return context.getSharedPreferences("ratings", Context.MODE_PRIVATE).edit()
            .putInt("wallet_balance", balance(context) - price)
            .putStringSet("wallet_owned", set).commit()
    }
}
