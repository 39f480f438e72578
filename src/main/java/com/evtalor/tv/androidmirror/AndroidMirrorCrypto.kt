package com.evtalor.tv.androidmirror

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object AndroidMirrorCrypto {
    /** The sender's pairing proof: HMAC-SHA256 of the salt, keyed with the PIN shown on the TV. */
    fun authProof(pin: String, salt: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(pin.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return mac.doFinal(salt)
    }
}
