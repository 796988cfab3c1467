/*
 * Describes one document file and formats its creation time for display.
 */
package com.melteto.pdfexpert.bean

import com.blankj.utilcode.util.TimeUtils

data class DocumentFileBean(
    var fileName: String?,
    var filePath: String?,
    var fileType: String?,
    var fileSize: String?,
    var createTime: Long?
) {

    val timeStr: String
        get() {
            // createTime is treated as seconds and scaled to milliseconds; a null time shows the
            // placeholder text.
            return if (createTime == null) "无"
            else TimeUtils.millis2String(createTime!! * 1000L)
        }

}
