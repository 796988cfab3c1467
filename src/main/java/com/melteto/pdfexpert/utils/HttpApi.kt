package com.melteto.pdfexpert.utils

/**
 * Declares no members, so an instance carries no state.
 */
class HttpApi
