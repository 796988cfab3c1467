package com.melteto.pdfexpert.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The conversion API's encryption: AES/ECB/PKCS5Padding, the key's UTF-8 bytes zero-padded to 16.
 */
object AESUtil {

    fun decryptBase64(data: String?, key: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray().copyOf(16), "AES"))
        return String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)))
    }
}
