/*
 * Same envelope as HttpResponseBean but with a single status field.
 */
package com.melteto.pdfexpert.bean

data class HttpResponseBean2<T>(
    var status: Int?,
    var data: T?,
    var message: String?,
)
