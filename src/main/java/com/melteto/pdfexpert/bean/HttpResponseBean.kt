/*
 * Generic response envelope with two status codes, a typed payload and a message.
 */
package com.melteto.pdfexpert.bean

data class HttpResponseBean<T>(
    var status_code: Int?,
    var status: Int?,
    var data: T?,
    var message: String?,
)
