/*
 * Wraps the Android Keystore for P-256 signing key pairs stored under an alias: create makes a new
 * pair, get loads an existing one, ownerCheck inspects where an owner key lives, and prove
 * confirms that the two halves match by signing a random challenge. Each call reopens the keystore
 * through store, so no state is kept between calls.
 */
package com.teltanex.access;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

class Keys {
    static KeyStore store() throws Exception {
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore takes no load stream, but it must still be loaded before any
        // lookup.
        keyStore.load(null);
        return keyStore;
    }

    static boolean exists(String alias) throws Exception {
        return store().containsAlias(alias);
    }

    static KeyPair get(String alias) throws Exception {
        var keyStore = store();
        if (!keyStore.containsAlias(alias))
            throw new GeneralSecurityException("Missing key");
        // The public key is read from the certificate that the keystore keeps with the entry;
        // private keys there take no password.
        return new KeyPair(keyStore.getCertificate(alias).getPublicKey(),
                (PrivateKey) keyStore.getKey(alias, null));
    }

    static KeyPair create(String alias, boolean owner) throws Exception {
        if (exists(alias))
            throw new GeneralSecurityException("Already enrolled");
        var generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        var spec = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256);
        // Owner keys need biometric or device-credential authentication, and the zero timeout ties
        // that authentication to each single use of the key.
        if (owner)
            spec.setUserAuthenticationRequired(true)
                    .setUserAuthenticationParameters(0,
                            KeyProperties.AUTH_BIOMETRIC_STRONG
                                    | KeyProperties.AUTH_DEVICE_CREDENTIAL);
        generator.initialize(spec.build());
        return generator.generateKeyPair();
    }

    static void ownerCheck(KeyPair pair) throws Exception {
        var info = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore").getKeySpec(pair.getPrivate(), KeyInfo.class);
        // Fails on any of three conditions: the key is outside secure hardware, the key is usable
        // without authentication, or the key material can be exported (getEncoded is not null).
        if (!info.isInsideSecureHardware() || !info.isUserAuthenticationRequired()
                || pair.getPrivate().getEncoded() != null)
            throw new GeneralSecurityException("Hardware-backed owner key required");
    }

    static void prove(KeyPair pair) throws Exception {
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        var signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(challenge);
        byte[] signature = signer.sign();
        var verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(pair.getPublic());
        verifier.update(challenge);
        if (!verifier.verify(signature))
            throw new GeneralSecurityException("Device verification failed");
    }
}
