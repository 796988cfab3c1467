package com.melteto.pdfexpert.view

/**
 * Holds nothing; the dialog builders are top-level functions in DialogHelperKt.
 */
class DialogHelper {
    companion object {


    }
}
