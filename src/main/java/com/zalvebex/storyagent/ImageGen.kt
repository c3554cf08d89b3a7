/*
 * Image generation. loadPaid restores the paid tier's last known state (its price list and the
 * balance text, as the community server last sent them) from local prefs, so the image sheet shows
 * it at once; nothing here touches the network.
 */
package com.zalvebex.storyagent

import android.content.Context
import org.json.JSONArray

object ImageGen {
    private const val PREF = "image_gen"

    /** 付费档位：(名称, 价格文案, 可用) */
    @Volatile var paidPrices: List<Triple<String, String, Boolean>> = emptyList()
    @Volatile var paidBalance: String = ""

    fun loadPaid() {
        val sp = MainActivity.appCtx?.getSharedPreferences(PREF, Context.MODE_PRIVATE) ?: return
        paidBalance = sp.getString("paid_quota", "") ?: ""
        paidPrices = try {
            val a = JSONArray(sp.getString("paid_prices", "[]"))
            (0 until a.length()).map { a.getJSONObject(it) }
                .map { Triple(it.optString("name"), it.optString("price"), it.optBoolean("ok")) }
        } catch (_: Exception) { emptyList() }
    }
}
