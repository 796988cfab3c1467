/* Stand-in for OkGo's persistent cookie store (see com.lzy.okgo.OkGo): kept in SharedPreferences by host. */
package com.lzy.okgo.cookie.store

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Saving replaces stored cookies of equal name and path and drops expired ones. Loading skips
 * expired cookies.
 */
class DBCookieStore(context: Context) {
    private val prefs = context.getSharedPreferences("okgo_cookie", Context.MODE_PRIVATE)

    fun saveCookie(url: HttpUrl, cookies: List<Cookie>) {
        val kept = loadCookie(url).filter { old -> cookies.none { it.name() == old.name() && it.path() == old.path() } }
        prefs.edit().putStringSet(url.host(), (kept + cookies).map { it.toString() }.toSet()).apply()
    }

    fun loadCookie(url: HttpUrl): List<Cookie> =
        prefs.getStringSet(url.host(), emptySet())!!.mapNotNull { Cookie.parse(url, it) }
            .filter { it.expiresAt() > System.currentTimeMillis() }
}
