/*
 * Keeps WebDAV secrets in private SharedPreferences, each encrypted with AES-GCM under an Android
 * Keystore key and stored under its id. put encrypts the secret with the id as associated data and
 * writes "iv.ciphertext" in Base64. get reverses this and turns any failure into null. key()
 * creates the keystore key on first use and reuses it afterwards.
 */
package com.evtalor.tv.media

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidKeystoreWebDavSecretStore(
  context: Context,
  preferencesName: String = "evtalor_webdav_secrets",
  private val keyAlias: String = "evtalor_webdav_credentials_v1"
) : WebDavSecretStore {
  private val preferences: SharedPreferences =
    context.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

  @Synchronized
  override fun get(id: String): String? {
    // A missing entry returns null before the keystore is touched.
    val raw = preferences.getString(id, null) ?: return null
    return runCatching {
      // Stored as "<base64 iv>.<base64 ciphertext>", with the id bound as AAD.
      val parts = raw.split('.', limit = 2)
      // A value with no dot throws here, and runCatching turns that into null. It does the same
      // for a failed GCM tag check.
      require(parts.size == 2)
      val cipher = Cipher.getInstance(TRANSFORMATION)
      cipher.init(
        Cipher.DECRYPT_MODE,
        key(),
        GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
      )
      // This must match the associated data written by put, so a value copied under another id
      // fails authentication and reads as null.
      cipher.updateAAD(id.toByteArray(Charsets.UTF_8))
      cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)).toString(Charsets.UTF_8)
    }.getOrNull()
  }

  @Synchronized
  override fun put(id: String, secret: String) {
    // An empty secret is stored as an absent entry, so get returns null for it rather than "".
    if (secret.isEmpty()) {
      delete(id)
      return
    }
    val cipher = Cipher.getInstance(TRANSFORMATION)
    // No IV is passed because randomized encryption is required, so the keystore generates a fresh
    // one. It is read back from cipher.iv below.
    cipher.init(Cipher.ENCRYPT_MODE, key())
    cipher.updateAAD(id.toByteArray(Charsets.UTF_8))
    val encrypted = cipher.doFinal(secret.toByteArray(Charsets.UTF_8))
    val stored = Base64.encodeToString(cipher.iv, Base64.NO_WRAP) +
      "." +
      Base64.encodeToString(encrypted, Base64.NO_WRAP)
    preferences.edit().putString(id, stored).apply()
  }

  override fun delete(id: String) {
    preferences.edit().remove(id).apply()
  }

  private fun key(): SecretKey {
    val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
    (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
    generator.init(
      KeyGenParameterSpec.Builder(
        keyAlias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build()
    )
    return generator.generateKey()
  }

  private companion object {
    const val KEYSTORE = "AndroidKeyStore"
    const val TRANSFORMATION = "AES/GCM/NoPadding"
  }
}
