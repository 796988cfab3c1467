/* Stand-in for OkGo's models (see com.lzy.okgo.OkGo). */
package com.lzy.okgo.model

/**
 * HttpParams.put stores a null value as an empty string.
 */
class Response<T>(private val body: T?, val exception: Throwable? = null) {
    fun body() = body
}

class Progress(val fraction: Float)

class HttpParams {
    val params = LinkedHashMap<String, Any>()
    fun put(key: String, value: String?) {
        params[key] = value ?: ""
    }
}

class HttpHeaders {
    val headers = LinkedHashMap<String, String>()
}
