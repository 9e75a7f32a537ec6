/*
 * Parses the login configuration JSON into trial and ref flags plus the nested Features.
 */
package com.velrarel.vpn.data

import org.json.JSONObject

data class LoginConfig(
    val trial: Boolean = true,
    val ref: Boolean = true,
    val features: Features = Features(),
) {
    companion object {
        /**
         * Malformed JSON throws JSONException, while missing keys default to true.
         */
        fun parse(json: String) = JSONObject(json).let {
            LoginConfig(
                trial = it.optBoolean("trial", true),
                ref = it.optBoolean("ref", true),
                features = Features.parse(it.optJSONObject("features")),
            )
        }
    }
}
