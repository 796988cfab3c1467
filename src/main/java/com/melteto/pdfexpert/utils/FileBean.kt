/*
 * Holds one document's name, path, type, size in bytes and creation time in seconds. It formats
 * the size as megabytes and, after scaling seconds to milliseconds, the time as a date string.
 */
package com.melteto.pdfexpert.utils

import com.blankj.utilcode.util.TimeUtils

data class FileBean(var fileName:String?,var filePath:String?,var fileType:String?,var fileSize:Long?,var createTime:Long?) {

    fun getFileSizeStr(): String {
        return if(fileSize == null) {
            "0.0M"
        }else {
            StringUtil.toTwoDec(fileSize!! / 1024.0 / 1024.0) + "M"
        }
    }

    fun getTimeStr(): String {
        return if(createTime == null) {
            "无"
        }else {
            TimeUtils.millis2String(createTime!!.times(1000))
        }
    }
}
