// Stand-in for Anko's AnkoInternals, which no reachable registry serves: starts an activity with
// the given pairs as extras.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent

object AnkoInternals {

    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        val intent = Intent(ctx, activity)
        for ((key, value) in params) {
            when (value) {
                is Int -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value?.toString())
            }
        }
        ctx.startActivity(intent)
    }
}
