/*
 * Shared file helpers: they share a file through a chooser, pick a free numbered path, turn a
 * picked Uri into a local File, and open the document picker whose answer getResultFileInfo turns
 * into a DocumentFileBean. A picked Uri goes from getFileFromUri to getFilePathFromUri and, for
 * content Uris, to a MediaStore query. When the provider gives no path column, the content is
 * copied into the external cache dir under its display name.
 */
package com.melteto.pdfexpert.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.UriUtils
import com.blankj.utilcode.util.Utils
import com.melteto.pdfexpert.bean.DocumentFileBean
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * 文件管理列表路径
 */
val PATH_FILE_MANAGEMENT = PathUtils.getInternalAppFilesPath() + File.separator + "fileManagement" + File.separator
val PATH_FILE_READER = PathUtils.getInternalAppFilesPath() + File.separator + "fileReader" + File.separator

/**
 * 分享文件
 */
fun shareFile(context: Context, file: File) {
    // Sharing does nothing, not even a toast, unless isPurchased(context) is true.
    if (!isPurchased(context)) {
        return
    }
    if (file.exists()) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.apply {
            // From API 24 on, a content Uri from the FileProvider is shared and the receiver gets
            // read permission; older versions share the raw file Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //通过FileProvider创建一个content类型的Uri进行封装
                val uri =
                    FileProvider.getUriForFile(context, "com.pdf.expert.pro.fileprovider", file)
                putExtra(Intent.EXTRA_STREAM, uri)
                //添加这一句表示对目标应用临时授权该Uri所代表的文件
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                val uri = Uri.fromFile(file)
                putExtra(Intent.EXTRA_STREAM, uri)
            }
            type = "application/*"
            // This assignment replaces every flag set so far, including the read grant added
            // above, so the next line adds the grant back.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Share File"))
    }else {
        ToastUtils.showShort("no file")
    }
}

/**
 * Returns destPath unchanged if no file is there. Otherwise it returns the first free name with a
 * counter before the extension: if /a/doc.pdf exists, it tries /a/doc (1).pdf. If that exists too,
 * the recursive call with position 1 tries /a/doc (2).pdf. Each recursion passes the original path
 * and the last counter, so counters are tried upward one at a time.
 */
fun getNewDestPath(destPath: String, position: Int = 0): String {
    var destPath = destPath
    if (FileUtils.isFileExists(destPath)) {
        // A name without a dot takes the counter at its end, not at a dot of its folder.
        val start = destPath.lastIndexOf(".").takeIf { it > destPath.lastIndexOf(File.separator) } ?: destPath.length
        val start_str = destPath.substring(0, start)
        val cur_pos = position + 1
        val end_str = destPath.substring(start)

        val newPath = "$start_str ($cur_pos)$end_str"
        destPath = if (FileUtils.isFileExists(newPath)) {
            getNewDestPath(destPath, cur_pos)
        } else {
            newPath
        }
    }
    return destPath
}

fun getFileFromUri(context: Context, uri: Uri?): File {
    val filePath = getFilePathFromUri(context, uri)
    return if (filePath.isNullOrEmpty()) {
        UriUtils.uri2File(uri)
    } else {
        File(filePath)
    }
}

fun getFilePathFromUri(context: Context, uri: Uri?): String? {
    if (uri == null) {
        return null
    }
    // Only content Uris are queried; every other scheme, file or not, is read straight from the
    // Uri's path.
    return when (uri.scheme) {
        "content" -> getFilePathFromContentUri(context, uri)
        "file" -> File(uri.path).absolutePath
        else -> File(uri.path).absolutePath
    }
}

/**
 * Returns null if the query gives no cursor or no row. The DATA column gives a real path when the
 * provider has one. Without that column, the content is copied to a cache file named by
 * DISPLAY_NAME, and the copy's path is returned.
 */
private fun getFilePathFromContentUri(context: Context, uri: Uri?): String? {
    if (uri == null) return null
    var cursor: Cursor? = null
    val column = MediaStore.MediaColumns.DATA
    val columnName = OpenableColumns.DISPLAY_NAME
    var filePath: String? = null
    val projection = arrayOf(column, columnName)
    cursor = context.contentResolver.query(uri, projection, null, null, null)
    if (cursor != null) {
        if (cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndex(column)
            if (columnIndex > -1) {
                filePath = cursor.getString(columnIndex)
            } else {
                val fileName = cursor.getString(cursor.getColumnIndex(columnName))
                filePath = getPathFromInputStreamUri(
                    context, uri, fileName
                )
            }
        }
        cursor.close()
    }
    return filePath
}

/**
 * Returns null when the Uri has no authority or when opening or copying throws. The exception is
 * swallowed, and the stream is closed in every case.
 */
private fun getPathFromInputStreamUri(context: Context, uri: Uri, fileName: String): String? {
    var inputStream: InputStream? = null
    var filePath: String? = null
    if (uri.authority != null) {
        try {
            inputStream = context.contentResolver.openInputStream(uri)
            // With a null stream, createTemporalFileFrom returns null, so the !! throws and the
            // catch below leaves filePath null.
            val file = createTemporalFileFrom(context, inputStream, fileName)!!
            filePath = file.path
        } catch (ignored: Exception) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (ignored: Exception) {
                }
            }
        }
    }
    return filePath
}

/**
 * Copies the stream in 8 KB chunks into the external cache dir, replacing any file of the same
 * name; a null stream gives null.
 */
@Throws(IOException::class)
private fun createTemporalFileFrom(context: Context, inputStream: InputStream?, fileName: String): File? {
    var targetFile: File? = null
    inputStream?.let {
        val buffer = ByteArray(8 * 1024)
        // Taking only the name drops any folder parts, e.g. ../x/a.pdf becomes a.pdf, so the copy
        // lands directly in the cache dir; empty, . and .. are refused.
        val name = File(fileName).name
        if (name.isEmpty() || name == "." || name == "..") {
            throw IOException("Invalid file name: $fileName")
        }
        targetFile = File(context.externalCacheDir, name)
        if (targetFile!!.exists()) {
            targetFile!!.delete()
        }
        val outputStream: OutputStream = FileOutputStream(targetFile)
        try {
            var read: Int
            while (inputStream.read(buffer).also { read = it } != -1) {
                outputStream.write(buffer, 0, read)
            }
            outputStream.flush()
        } finally {
            try {
                outputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
    return targetFile
}

/**
 * Maps an extension to its group name when one of the three lists holds it. Null or empty gives an
 * empty string, and any other extension comes back unchanged, e.g. pdf stays pdf.
 */
fun getFileType2(fileType: String?): String? {
    return when {
        WORD_TYPE_LIST.contains(fileType) -> "word"
        EXCEL_TYPE_LIST.contains(fileType) -> "excel"
        PPT_TYPE_LIST.contains(fileType) -> "ppt"
        fileType.isNullOrEmpty() -> ""
        else -> fileType
    }
}

/**
 * Strips only the last extension, e.g. "report.v2.pdf" gives "report.v2"; a name without a dot
 * is returned whole.
 */
fun getSimpleName(fileName: String): String {
    return fileName.substring(0, fileName.lastIndexOf(".").takeIf { it >= 0 } ?: fileName.length)
}

const val BUS_TAG_UPDATE_FILE_LIST = "updat_file_list"
const val BUS_TAG_BUY_STATE_PURCHASED = "BUS_TAG_BUY_STATE_PURCHASED"

/**
 * Opens the system's document picker for a result in the given Activity or Fragment: fileType 0
 * picks PDFs, 1 Word, Excel, PPT and TXT, 2 every type of DOCUMENT_TYPE_LIST.
 */
fun choiceFile(activityOrFragment: Any, fileType: Int) {
    val mimeTypes = mapOf(
        "pdf" to "application/pdf", "txt" to "text/plain", "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ppt" to "application/vnd.ms-powerpoint",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    )
    // Type 1 is the document list without pdf; any code other than 0 or 1 takes the full list.
    val types = when (fileType) {
        0 -> listOf("pdf")
        1 -> DOCUMENT_TYPE_LIST - "pdf"
        else -> DOCUMENT_TYPE_LIST
    }
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        .putExtra(Intent.EXTRA_MIME_TYPES, types.map { mimeTypes[it] }.toTypedArray())
    // fileType doubles as the request code, so the result handler can tell which picker answered;
    // an object that is neither Fragment nor Activity starts nothing.
    when (activityOrFragment) {
        is Fragment -> activityOrFragment.startActivityForResult(intent, fileType)
        is Activity -> activityOrFragment.startActivityForResult(intent, fileType)
    }
}

/**
 * The picked file of a picker result, or null unless the result is RESULT_OK with a Uri.
 */
fun getResultFileInfo(resultCode: Int, data: Intent?): DocumentFileBean? {
    val uri = data?.data
    if (resultCode != Activity.RESULT_OK || uri == null) return null
    val file = getFileFromUri(Utils.getApp(), uri)
    // lastModified is in milliseconds and is divided down to seconds, e.g. 1500000000123 becomes
    // 1500000000.
    return DocumentFileBean(file.name, file.path, getDocumentFileType(file.path), FileUtils.getSize(file), file.lastModified() / 1000)
}
