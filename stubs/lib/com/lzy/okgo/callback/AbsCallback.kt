/* Stand-in for OkGo's callbacks (see com.lzy.okgo.OkGo). */
package com.lzy.okgo.callback

import com.lzy.okgo.OkGo
import com.lzy.okgo.convert.Converter
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import java.io.File

/**
 * FileCallback writes the body to download under cacheDir, named after the URL's last path
 * segment, and replaces any file of that name. It posts progress after each chunk, and reports 0
 * when the length is unknown.
 */
abstract class AbsCallback<T> : Converter<T> {
    abstract fun onSuccess(response: Response<T>?)
    open fun onError(response: Response<T>?) {
        response?.exception?.printStackTrace()
    }
    open fun downloadProgress(progress: Progress?) {}
}

/** Saves the body as a file named from the URL in the app's cache, reporting its progress. */
abstract class FileCallback : AbsCallback<File>() {
    override fun convertResponse(response: okhttp3.Response?): File? {
        val body = response?.body() ?: return null
        val dir = File(OkGo.getInstance().context.cacheDir, "download").apply { mkdirs() }
        val file = File(dir, response.request().url().pathSegments().last())
        val total = body.contentLength()
        var current = 0L
        body.byteStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(8192)
                var read: Int
                while (input.read(buffer).also { read = it } != -1) {
                    output.write(buffer, 0, read)
                    current += read
                    val progress = Progress(if (total > 0) current.toFloat() / total else 0f)
                    OkGo.mainHandler.post { downloadProgress(progress) }
                }
            }
        }
        return file
    }
}
