/*
 * Handles a share broadcast for a stored rating. It finds the rating by id, stops unless
 * CallRewards allows sharing, and for the "quimica" category also requires a trial token to be
 * consumed. Only then is the rating marked shared and a reward granted, with a toast when the
 * amount is positive. A missing id or unknown rating ends silently.
 */
package com.daldemex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

class ShareTargetReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("rating_id") ?: return
        val rating = RatingStore.list(RatingStore.read(context)).firstOrNull { it.optString("id") == id } ?: return
        if (!CallRewards.canShare(context, rating)) return
        val category = intent.getStringExtra("art_category")
        if (category == "quimica" &&
            !CallRewards.consumeChemistryTrial(context, intent.getStringExtra("trial_token").orEmpty())
        ) return
        RatingStore.update(context, id) { it.put("shared", true) }
        val amount = CallRewards.rewardShare(context, id, intent.getStringExtra("social_destination").orEmpty())
        if (amount > 0) Toast.makeText(context, "+$amount monedas por elegir tu red para compartir", Toast.LENGTH_LONG).show()
    }
}
