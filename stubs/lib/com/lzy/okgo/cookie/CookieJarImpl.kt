/* Stand-in for OkGo's cookie jar (see com.lzy.okgo.OkGo). */
package com.lzy.okgo.cookie

import com.lzy.okgo.cookie.store.DBCookieStore
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Both directions go to the DBCookieStore, keyed by host.
 */
class CookieJarImpl(private val cookieStore: DBCookieStore) : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = cookieStore.saveCookie(url, cookies)
    override fun loadForRequest(url: HttpUrl) = cookieStore.loadCookie(url)
}
