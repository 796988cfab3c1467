/*
 * Wraps a nullable list of records with nullable current and size counters.
 */
package com.melteto.pdfexpert.bean

data class ArrayBean<T>(
    var current: Int?,
    var size: Int?,
    var records: ArrayList<T>?,
)
