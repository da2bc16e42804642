/*
 * Returns true only for an https URL on the exact expected host and default port, with no user
 * info, query or fragment, whose path names one .apk file directly under /downloads; input that
 * fails to parse returns false.
 */
package com.daldemex.app

import java.net.URI

object UpdateUrlPolicy {
    fun allowed(raw: String): Boolean = try {
        val uri = URI(raw)
        val exact = uri.scheme == "https" &&
            uri.host == "scoreapp.example" &&
            uri.rawUserInfo == null &&
            (uri.port == -1 || uri.port == 443) &&
            uri.rawQuery == null &&
            uri.rawFragment == null
        exact && uri.rawPath.matches(Regex("""/downloads/[A-Za-z0-9][A-Za-z0-9._-]*\.apk"""))
    } catch (e: Exception) {
        false
    }
}
