/*
 * Listener base with empty defaults, so subclasses override only needed callbacks.
 */
package com.melteto.pdfexpert.view

abstract class DialogInPutListener {
    open fun onConfirm(input: String? = null) {

    }

    open fun onCancel() {

    }
    open fun onClick() {

    }
}
