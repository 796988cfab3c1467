/*
 * Lists document files from the external MediaStore Files table, newest first, as FileBean rows.
 * The public scan reads every file row and keeps those whose path ends in a known extension. A
 * caller can narrow it with a type list such as WORD_TYPE_LIST, and fileType holds the extension.
 * A private variant filters by eight MIME types inside the query instead, and stores the MIME type
 * as fileType. In both, createTime is DATE_ADDED in seconds, which FileBean scales to
 * milliseconds.
 */
package com.melteto.pdfexpert.utils

import android.content.ContentResolver
import android.database.Cursor
import android.provider.MediaStore
import com.blankj.utilcode.util.Utils

/**
 * Matching is a case-sensitive suffix test on "." plus the entry, so the order here does not
 * matter: ".doc" is not a suffix of "a.docx". A file named "A.PDF" matches nothing.
 */
val DOCUMENT_TYPE_LIST = arrayListOf<String>("pdf","txt","doc","docx","xls","xlsx","ppt","pptx")

/**
 * These are subsets of DOCUMENT_TYPE_LIST for callers to pass as types. Their entries must equal
 * the extensions that getDocumentFileType returns.
 */
val WORD_TYPE_LIST = arrayListOf<String>("doc","docx")
val EXCEL_TYPE_LIST = arrayListOf<String>("xls","xlsx")
val PPT_TYPE_LIST = arrayListOf<String>("ppt","pptx")


/**
 * Null or empty types keeps every known document type; otherwise only rows whose extension is in
 * types are kept.
 */
fun getDocumentFileListByTypes(types: java.util.ArrayList<String>? = null) : java.util.ArrayList<FileBean> {
    var fileList = java.util.ArrayList<FileBean>()
    val cr: ContentResolver = Utils.getApp().contentResolver
    val columns = arrayOf<String>(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.TITLE,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.DATE_ADDED,
        MediaStore.Files.FileColumns.SIZE)
    val orderBy =  MediaStore.Files.FileColumns.DATE_ADDED + " desc"
    // No selection is given, so every file row is read and the filtering happens per row below.
    val cursor: Cursor = cr.query(MediaStore.Files.getContentUri("external"), columns, null, null, orderBy)!!
    val pathColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
    val titleColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE)
    val mimeTypeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)
    val dateAddedColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)
    val sizeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
    // Closed when the rows are read, also when one of them throws.
    cursor.use {
        while (cursor.moveToNext()) {
            val filePath: String = cursor.getString(pathColumn) // 文件路径
            val fileName: String? = cursor.getString(titleColumn) // 文件名
            val fileCreateTime: Long = cursor.getLong(dateAddedColumn) // 文件创建日期

            val fileSize: Long = cursor.getLong(sizeColumn) // 文件大小

            // For example, "/sdcard/x/report.xlsx" gives "xlsx", while "notes.md" gives "", which
            // the null-or-empty branch drops.
            val fileType = getDocumentFileType(filePath)

            if(types == null || types.isEmpty()) {
                if(fileType.isNotEmpty()) {
                    fileList.add(FileBean(fileName,filePath,fileType,fileSize,fileCreateTime))
                }
            }else {
                if(types.contains(fileType)) {
                    fileList.add(FileBean(fileName,filePath,fileType,fileSize,fileCreateTime))
                }
            }

        }
    }
    return fileList
}

/**
 * Returns the first list entry whose dotted form ends the path, or an empty string when none does.
 */
fun getDocumentFileType(filePath : String) : String{
    for (type in DOCUMENT_TYPE_LIST) {
        if(filePath.endsWith("." + type)) {
            return type
        }
    }
    return ""
}


private fun getFileListByType(type : String) : java.util.ArrayList<FileBean> {
    var fileList = java.util.ArrayList<FileBean>()
    val cr: ContentResolver = Utils.getApp().contentResolver
    val columns = arrayOf<String>(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.TITLE,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.DATE_ADDED,
        MediaStore.Files.FileColumns.SIZE)
    val orderBy =  MediaStore.Files.FileColumns.DATE_ADDED + " desc"
    // Eight OR'ed placeholders are bound in order to the eight MIME strings in whereArgs; a row
    // that matches any one of them is returned.
    val where = (MediaStore.Files.FileColumns.MIME_TYPE + "= " + "? "
            + " or " + MediaStore.Files.FileColumns.MIME_TYPE + " = " + "? "
            + " or " + MediaStore.Files.FileColumns.MIME_TYPE + " = " + "? "
            + " or " + MediaStore.Files.FileColumns.MIME_TYPE + " = " + "? "
            + " or " + MediaStore.Files.FileColumns.MIME_TYPE + " = " + "? "
            + " or " + MediaStore.Files.FileColumns.MIME_TYPE + " = " + "? "
            + " or " + MediaStore.Files.FileColumns.MIME_TYPE + " = " + "? "
            + " or " + MediaStore.Files.FileColumns.MIME_TYPE + " = " + "? ")
    val whereArgs: Array<String> =
        arrayOf<String>("text/plain","application/msword","application/pdf","application/vnd.ms-powerpoint","application/vnd.ms-excel","application/vnd.openxmlformats-officedocument.wordprocessingml.document","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet","application/vnd.openxmlformats-officedocument.presentationml.presentation")
    val cursor: Cursor = cr.query(MediaStore.Files.getContentUri("external"), columns, where, whereArgs, orderBy)!!
    val pathColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
    val titleColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE)
    val mimeTypeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)
    val dateAddedColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)
    val sizeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
    while (cursor.moveToNext()) {
        val path: String? = cursor.getString(pathColumn) // 文件路径
        val title: String? = cursor.getString(titleColumn) // 文件名
        val mimeType: String? = cursor.getString(mimeTypeColumn) // 文件MIME类型
        val dateAdded: Long = cursor.getLong(dateAddedColumn) // 文件创建日期
        val size: Long = cursor.getLong(sizeColumn) // 文件大小
        // Unlike the public scan, fileType here holds the MIME type, e.g. "application/pdf", not
        // an extension.
        fileList.add(FileBean(title,path,mimeType,size,dateAdded))
    }
    return fileList
}
