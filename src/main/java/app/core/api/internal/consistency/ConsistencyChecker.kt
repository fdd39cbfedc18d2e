package app.core.api.internal.consistency

import org.json.JSONException
import org.json.JSONObject

object ConsistencyChecker {

    /**
     * Whether the stored JSON holds every field its rules require. Nothing stored (null or the
     * empty string SdkPreferences passes for an absent key) is consistent: there is nothing to
     * misread. Text that is not a JSON object is not.
     */
    @JvmStatic
    fun check(json: String?, rules: List<FieldRule>): Boolean {
        if (json.isNullOrEmpty()) return true
        val stored = try {
            JSONObject(json)
        } catch (e: JSONException) {
            return false
        }
        return rules.all { it.optional || !stored.isNull(it.name) }
    }
}
