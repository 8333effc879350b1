/*
 * Returns this phone's EC signing key pair from the Android key store, generating it under one
 * fixed alias on first use and reusing it afterwards, so the identity stays the same across
 * launches.
 */
package ru.braririo.screen

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey

/** This phone's long-lived key pair in Android's key store; a TV remembers phones by it. */
internal object DeviceIdentity {
    private const val STORE = "AndroidKeyStore"
    private const val ALIAS = "device_identity"

    @Synchronized
    fun phone(): KeyPair {
        // The Android key store takes no stream, and load(null) must run before any lookup.
        val store = KeyStore.getInstance(STORE).apply { load(null) }
        (store.getKey(ALIAS, null) as? PrivateKey)?.let { return KeyPair(store.getCertificate(ALIAS).publicKey, it) }
        return KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE).run {
            initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setDigests(KeyProperties.DIGEST_SHA256).build())
            generateKeyPair()
        }
    }
}
