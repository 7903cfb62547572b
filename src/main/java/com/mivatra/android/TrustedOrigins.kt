/*
 * Accepts a URL only if its https origin exactly matches an entry in a comma-separated list.
 */
package com.mivatra.android

import android.net.Uri

class TrustedOrigins(origins: String) {
    val rules = origins.split(',').map { it.trim() }.toSet()

    fun allows(url: String?): Boolean {
        val parsed = Uri.parse(url ?: return false) ?: return false
        if (parsed.scheme != "https" || parsed.host == null || parsed.userInfo != null) return false
        val port = if (parsed.port == -1 || parsed.port == 443) "" else ":${parsed.port}"
        return "https://${parsed.host!!.lowercase()}$port" in rules
    }
}
