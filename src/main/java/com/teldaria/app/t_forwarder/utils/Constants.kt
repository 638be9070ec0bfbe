/*
 * Holds the base web address; the API and privacy-policy addresses are built by appending paths to
 * it.
 */
package com.teldaria.app.t_forwarder.utils

class Constants {
    companion object {
        val BASE_URL = "https://forwarder-host.example/t_forwarder"
        val API_PATH = "${BASE_URL}/api/"
        val PRIVACY_POLICY_LINK = "${BASE_URL}/privacy_policy.html"
    }

}
