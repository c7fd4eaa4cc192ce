package com.privador.android.sdk;

import java.io.Serializable;

/**
 * The transaction's EC key pair as public and private JWK JSON.
 */
final class EphemeralKeyPair implements Serializable {

    private final byte[] publicKeyJson;
    private final byte[] privateKey;

    EphemeralKeyPair(byte[] publicKeyJson, byte[] privateKey) {
        this.publicKeyJson = publicKeyJson;
        this.privateKey = privateKey;
    }

    byte[] getPublicKeyJson() {
        return publicKeyJson;
    }

    byte[] getPrivateKey() {
        return privateKey;
    }
}
