/*
 * Keeps the expense types as a JSON array in private SharedPreferences under one key. Each save
 * replaces the whole list, and load returns an empty list when nothing is stored or the data
 * cannot be parsed.
 */
package pt.ib.ibdocs

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object ExpenseCache {
    private const val PREFS = "ibdocs_expense_cache"
    private const val KEY = "items"

    fun save(context: Context, items: List<ExpenseType>) {
        val arr = JSONArray()
        items.forEach { arr.put(JSONObject().put("stamp", it.stamp).put("description", it.description)) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }

    fun load(context: Context): List<ExpenseType> {
        return try {
            // A missing key reads as "[]", which gives an empty list.
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]"
            val arr = JSONArray(raw)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                ExpenseType(o.getString("stamp"), o.getString("description"))
            }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
