package com.melteto.pdfexpert.utils

import java.util.Locale

object StringUtil {

    /**
     * The number with two decimals, e.g. 1.5 gives "1.50".
     */
    fun toTwoDec(number: Number): String = String.format(Locale.US, "%.2f", number.toDouble())
}
