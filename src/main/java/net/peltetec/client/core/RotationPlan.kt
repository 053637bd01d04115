package net.peltetec.client.core

import org.json.JSONException
import org.json.JSONObject

/**
 * A pending rotation plan: the new version, the link batch, the new identity key and the new
 * agreement key.
 *
 * Privacy-sensitive: `toString` is redacted.
 */
data class RotationPlan(
    val newVersion: Int,
    val links: String,
    val newIdentity: String,
    val newAgreement: String,
) {
    companion object {
        /**
         * Parses the rotation plan JSON (new_version, links, new_identity, new_agreement).
         * Returns `null` for malformed JSON, a missing field, a version outside
         * 1..[Int.MAX_VALUE], or any empty string field.
         */
        fun parse(json: String): RotationPlan? = try {
            val o = JSONObject(json)
            // Read as Long so the range check runs before narrowing. toInt() keeps only the low 32
            // bits, e.g. 4294967297 becomes 1.
            val version = o.getLong("new_version")
            RotationPlan(
                newVersion = version.toInt(),
                links = o.getString("links"),
                newIdentity = o.getString("new_identity"),
                newAgreement = o.getString("new_agreement"),
            ).takeIf {
                // Checks the Long, not newVersion. Otherwise 2147483648 would wrap to -2147483648,
                // and 4294967297 would wrap to 1 and pass.
                version in 1..Int.MAX_VALUE.toLong() && it.links.isNotEmpty() &&
                    it.newIdentity.isNotEmpty() && it.newAgreement.isNotEmpty()
            }
        } catch (e: JSONException) {
            null
        }
    }

    override fun toString(): String = "RotationPlan(redacted)"
}
