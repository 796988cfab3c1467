/*
 * Talks to a remote conversion service through OkGo. getHostInfo fetches the service host and API
 * key once and caches them in hostUrl and keyStr; createTasks and getTaskUrl both go through it
 * before their own request. The expected order is: createTasks returns a task id, getTaskUrl is
 * polled with that id until it reports state 1 with a file address, then downloadFile fetches that
 * address.
 */
package com.melteto.pdfexpert.utils

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.reflect.TypeToken
import com.belnorex.bible.utils.HttpCallBack
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.FileCallback
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import com.melteto.pdfexpert.bean.HttpResponseBean
import java.io.File
import java.util.HashMap
import java.util.Locale

/**
 * Both stay empty until getHostInfo parses a response, and both must be non-empty for the cached
 * path to be taken.
 */
var hostUrl: String? = ""
var keyStr: String? = ""

fun getPublicParams(): HttpParams {
    val params = HttpParams()
    // For example, a device country of "US" gives "flashapk-US".
    params.put("sub_type", "flashapk-${Locale.getDefault().country}")
    params.put("event_time", TimeUtils.getNowString())
    params.put("ip", NetworkUtils.getIPAddress(true))
    params.put("source", "Android")
    return params
}


fun getHostInfo(callback: ((Boolean) -> Unit)?) {

    // Cached fast path: the callback answers true at once, with no request.
    if (!hostUrl.isNullOrEmpty() && !keyStr.isNullOrEmpty()) {
        callback?.invoke(true)
        return
    }

    OkGo.get<Any>("https://api.example//api/pdf-convert/info").execute(
        HttpCallBack<HashMap<String, String>>(
            {
                // The "data" field holds Base64 AES ciphertext; its plaintext is JSON, parsed into
                // a string map holding "host" and "key".
                val mapData = GsonUtils.fromJson<MutableMap<String, String>>(
                    AESUtil.decryptBase64(
                        it?.get("data"),
                        "YOUR_AES_KEY"
                    ),
                    GsonUtils.getMapType(String::class.java, String::class.java)
                )
                hostUrl = mapData["host"]
                keyStr = mapData["key"]
                // A partial result leaves one value empty, so the next call fetches again.
                if (hostUrl.isNullOrEmpty() || keyStr.isNullOrEmpty()) {
                    ToastUtils.showShort("api error")
                    callback?.invoke(false)
                } else {
                    callback?.invoke(true)
                }
            },
            object : TypeToken<HttpResponseBean<HashMap<String, String>>>() {}.type
        )
    )
}

fun createTasks(file: File, format: String, callback: ((String?) -> Unit)?) {
    getHostInfo {
        // When the host lookup fails, the callback is never called. The path is appended directly,
        // so the host value needs a trailing slash.
        if (it) OkGo.post<Any>("${hostUrl}api/tasks/conversion").headers("X-API-KEY", keyStr)
            .params("file", file)
            .params("format", format).execute(
                HttpCallBack<HashMap<String, String>>(
                    { callback?.invoke(it?.get("task_id")) },
                    (object : TypeToken<HttpResponseBean<HashMap<String, String>>>() {}).type
                )
            )

    }
}


// 状态 1 返回文件地址 4 返回进度 其余返回 "0"
fun getTaskUrl(task_id: String, callback: ((Int, String?) -> Unit)?) {
    getHostInfo {
        if (it) OkGo.get<Any>("${hostUrl}api/tasks/${task_id}").headers("X-API-KEY", keyStr)
            .execute(
                HttpCallBack<HashMap<String, Any>>(
                    {
                        // Gson decodes JSON numbers in an Any map as Double, so state arrives as,
                        // e.g., 4.0 and is cast, then truncated to 4.
                        val state = (it?.get("state") as Double).toInt()
                        when (state) {
                            1 -> callback?.invoke(1, it?.get("file") as String?)
                            // Progress is sent as text: 0.35 becomes "0.35", and a missing value
                            // becomes "null".
                            4 -> callback?.invoke(
                                4,
                                (it?.get("progress") as Double?).toString()
                            )
                            else -> callback?.invoke(state, "0")
                        }

                    },
                    (object : TypeToken<HttpResponseBean<HashMap<String, Any>>>() {}).type
                )
            )
    }
}

// 下载完成时返回文件(进度为1.1) 否则返回下载进度
fun downloadFile(fileUrl: String, callback: ((Float, File?) -> Unit)?) {
    OkGo.get<File>(fileUrl).execute(object : FileCallback() {
        override fun onSuccess(response: Response<File>?) {
            // 1.1 lies above any real fraction (0 to 1), so callers can tell completion from
            // progress; only this call passes the file.
            callback?.invoke(1.1f, response?.body())
        }

        override fun downloadProgress(progress: Progress?) {
            super.downloadProgress(progress)
            // A null progress is reported as 0.
            callback?.invoke(progress?.fraction ?: 0f, null)
        }
    })
}

class HttpApi
