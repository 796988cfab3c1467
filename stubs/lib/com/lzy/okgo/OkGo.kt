/*
 * Stand-in for OkGo (com.lzy.net:okgo), which no registry here serves: the members that this app
 * calls, written from its calls, handing each request on to OkHttp. convertResponse runs on
 * OkHttp's thread and the callbacks on the main thread. Cache mode, cache time and retry count are
 * kept and not acted on.
 */
package com.lzy.okgo

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.callback.AbsCallback
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import java.io.File
import java.io.IOException

/**
 * A Request copies the singleton's common headers and params when it is created, so headers or
 * params added later reach only requests made after that. execute builds an OkHttp call on the
 * client the singleton holds at that moment. A 404, any status of 500 or more, a network
 * IOException or an exception from the converter ends in onError with a null body. Any other
 * status, 401 included, goes through convertResponse and then to onSuccess.
 */
class OkGo private constructor() {
    lateinit var context: Application
    private var okHttpClient = OkHttpClient()
    var cacheMode: CacheMode? = null
    var cacheTime = -1L
    var retryCount = 0
    val commonHeaders = HttpHeaders()
    val commonParams = HttpParams()

    fun init(app: Application) = apply { context = app }
    fun getOkHttpClient() = okHttpClient
    fun setOkHttpClient(client: OkHttpClient) = apply { okHttpClient = client }
    fun setCacheMode(mode: CacheMode) = apply { cacheMode = mode }
    fun setCacheTime(time: Long) = apply { cacheTime = time }
    fun setRetryCount(count: Int) = apply { retryCount = count }
    fun addCommonHeaders(headers: HttpHeaders) = apply { commonHeaders.headers.putAll(headers.headers) }
    fun addCommonParams(params: HttpParams) = apply { commonParams.params.putAll(params.params) }

    companion object {
        private val instance = OkGo()
        val mainHandler = Handler(Looper.getMainLooper())

        @JvmStatic
        fun getInstance() = instance
        fun <T> get(url: String) = Request<T>(url, "GET")
        fun <T> post(url: String) = Request<T>(url, "POST")
    }
}

class Request<T>(private val url: String, private val method: String) {
    private val headers = HttpHeaders().apply { headers.putAll(OkGo.getInstance().commonHeaders.headers) }
    private val params = HttpParams().apply { params.putAll(OkGo.getInstance().commonParams.params) }

    fun headers(key: String, value: String?) = apply { headers.headers[key] = value ?: "" }
    fun params(key: String, value: String?) = apply { params.put(key, value) }
    fun params(key: String, file: File) = apply { params.params[key] = file }
    fun params(params: HttpParams) = apply { this.params.params.putAll(params.params) }

    /** GET sends the params in the query, POST as a form, or multipart when a param is a File. */
    fun execute(callback: AbsCallback<*>) {
        @Suppress("UNCHECKED_CAST")
        val cb = callback as AbsCallback<Any?>
        val builder = okhttp3.Request.Builder()
        headers.headers.forEach { (k, v) -> builder.header(k, v) }
        if (method == "GET") {
            val httpUrl = HttpUrl.get(url).newBuilder()
            params.params.forEach { (k, v) -> httpUrl.addQueryParameter(k, v.toString()) }
            builder.url(httpUrl.build())
        } else if (params.params.values.any { it is File }) {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            params.params.forEach { (k, v) ->
                if (v is File) body.addFormDataPart(k, v.name, RequestBody.create(MediaType.get("application/octet-stream"), v))
                else body.addFormDataPart(k, v.toString())
            }
            builder.url(url).post(body.build())
        } else {
            val body = FormBody.Builder()
            params.params.forEach { (k, v) -> body.add(k, v.toString()) }
            builder.url(url).post(body.build())
        }
        OkGo.getInstance().getOkHttpClient().newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                OkGo.mainHandler.post { cb.onError(Response(null, e)) }
            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                try {
                    if (response.code() == 404 || response.code() >= 500) throw IOException("HTTP ${response.code()}")
                    val body = cb.convertResponse(response)
                    OkGo.mainHandler.post { cb.onSuccess(Response(body)) }
                } catch (e: Exception) {
                    OkGo.mainHandler.post { cb.onError(Response(null, e)) }
                } finally {
                    response.close()
                }
            }
        })
    }
}
