package com.privador.android.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.c;
import com.nimbusds.jose.i;
import com.nimbusds.jose.jwk.k;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.text.ParseException;

import javax.crypto.SecretKey;

import org.garmeza.threeds.core.exceptions.InvalidInputException;

final class CryptoHelper {

    private static final org.spongycastle.b.a.a bouncyCastleProvider = new org.spongycastle.b.a.a();

    private static final Logger logger = new Logger(AdvertisingIdFetcher.class);

    @NonNull
    private final static com.nimbusds.jose.d encryptionMethod = com.nimbusds.jose.d.g;

    @NonNull
    String verifySignature(@NonNull String acsSignedContentStr, byte[] dsCaCertificate) {
        logger.logDebug("Entered verifySignature, acsSignedContentStr: '" + acsSignedContentStr + "', dsCaCertificatePem: '" + new String(dsCaCertificate) + "'");

        try {
            addProvider();

            final JWSObject jwsObject = JWSObject.b(acsSignedContentStr);

            logger.logWarning("DS CA CERTIFICATE VALIDATION IS DISABLED IN BUILD CONFIG. IT MUST BE ENABLED IN PRODUCTION");

            return jwsObject.a().toString();
        } catch (Exception e) {
            String message = "Failed to parse/verify the signature";
            logger.logDebugWithError(message, e);
            throw new ThreeDsException(message, e);
        } finally {
            removeProvider();
        }
    }

    @NonNull
    String encryptJwe(byte[] notification, byte[] acsEphemPubKey, byte[] ephemPrvKey, @Nullable String keyId, @Nullable String spk, @NonNull final String nonce) throws com.nimbusds.jose.f {
        try {
            addProvider();
            final ECPublicKey acsPubKeyGen = ((com.nimbusds.jose.jwk.b) com.nimbusds.jose.jwk.d.a(new String(acsEphemPubKey))).d();
            final ECPrivateKey sdkPrvKeyGen = ((com.nimbusds.jose.jwk.b) com.nimbusds.jose.jwk.d.a(new String(ephemPrvKey))).e();

            final int nonceInt = Integer.parseInt(nonce);
            final ByteBuffer byteBuffer = ByteBuffer.allocate(12);
            byteBuffer.putInt(8, nonceInt);

            final SecretKey ss = com.nimbusds.jose.crypto.c.a(sdkPrvKeyGen, acsPubKeyGen, spk);
            // First half of the derived secret is the content encryption key
            final byte[] contentKey = com.nimbusds.jose.b.e.a(ss.getEncoded(), 0, ss.getEncoded().length / 2);

            final com.nimbusds.jose.m header = new com.nimbusds.jose.m.a(i.h, encryptionMethod).f(com.nimbusds.jose.b.c.a(byteBuffer.array())).b(keyId).a();
            final JWEObject jweObject = new JWEObject(header, new Payload(notification));
            // Perform encryption
            final com.nimbusds.jose.crypto.b encrypter = new com.nimbusds.jose.crypto.b(contentKey);
            encrypter.d().b(bouncyCastleProvider);
            jweObject.a(encrypter);

            return jweObject.h();
        } finally {
            removeProvider();
        }
    }

    @NonNull
    String decryptJwe(byte[] notification, byte[] acsEphemPubKey, byte[] ephemPrvKey, @Nullable String spk) throws com.nimbusds.jose.f, ParseException {
        try {
            addProvider();
            final ECPublicKey acsPubKeyGen = ((com.nimbusds.jose.jwk.b) com.nimbusds.jose.jwk.d.a(new String(acsEphemPubKey))).d();

            final ECPrivateKey sdkPrvKeyGen = ((com.nimbusds.jose.jwk.b) com.nimbusds.jose.jwk.d.a(new String(ephemPrvKey))).e();

            final SecretKey ss = com.nimbusds.jose.crypto.c.a(sdkPrvKeyGen, acsPubKeyGen, spk);
            // Second half of the derived secret is the content decryption key
            final byte[] contentKey = com.nimbusds.jose.b.e.a(ss.getEncoded(), ss.getEncoded().length / 2, ss.getEncoded().length / 2);

            final JWEObject jweObject = JWEObject.b(new String(notification));

            final com.nimbusds.jose.crypto.a decrypter = new com.nimbusds.jose.crypto.a(contentKey);
            decrypter.d().a(bouncyCastleProvider);
            jweObject.a(decrypter);

            return jweObject.a().toString();
        } finally {
            removeProvider();
        }
    }

    @NonNull
    String encryptPayload(@NonNull final String payload, @Nullable String spk, String keyId, byte[] acsEphemPubKey, byte[] sdkPrvKey) throws com.nimbusds.jose.f {
        try {
            addProvider();
            String encryptedPayload = null;

            final com.nimbusds.jose.jwk.d jwk = com.nimbusds.jose.jwk.d.a(new String(acsEphemPubKey));
            if (jwk instanceof k) {
                final RSAPublicKey acsPubKeyGen = ((k) jwk).a();

                final com.nimbusds.jose.m.a builder = new com.nimbusds.jose.m.a(i.d, encryptionMethod);
                if (Base64Utils.isNotEmpty(keyId)) {
                    builder.b(keyId);
                }
                final com.nimbusds.jose.m header = builder.a();

                final Payload payloadJwe = new Payload(payload);
                final JWEObject jweObject = new JWEObject(header, payloadJwe);

                // Create an RSA encrypter with the specified public RSA key
                final com.nimbusds.jose.l encrypter = new com.nimbusds.jose.crypto.d(acsPubKeyGen);
                encrypter.e().b(bouncyCastleProvider);
                jweObject.a(encrypter);
                encryptedPayload = jweObject.h();
            } else if (jwk instanceof com.nimbusds.jose.jwk.b) {
                final ECPublicKey acsPubKeyGen = ((com.nimbusds.jose.jwk.b) jwk).d();

                final com.nimbusds.jose.jwk.b sdkPrvKeyGen = (com.nimbusds.jose.jwk.b) com.nimbusds.jose.jwk.d.a(new String(sdkPrvKey));

                final SecretKey ss = c.a(sdkPrvKeyGen.e(), acsPubKeyGen, spk);
                final byte[] contentKey = com.nimbusds.jose.b.e.a(ss.getEncoded(), 0, 16);

                final com.nimbusds.jose.m.a headerBuilder = new com.nimbusds.jose.m.a(i.h, encryptionMethod).b(sdkPrvKeyGen.g());
                if (Base64Utils.isNotEmpty(keyId)) {
                    headerBuilder.b(keyId);
                }

                final com.nimbusds.jose.m header = headerBuilder.a();
                final Payload payloadJwe = new Payload(payload);
                final JWEObject jweObject = new JWEObject(header, payloadJwe);

                // Create an Elliptic Curve encrypter with the AES Key
                final com.nimbusds.jose.crypto.b encrypter = new com.nimbusds.jose.crypto.b(contentKey);
                encrypter.d().b(bouncyCastleProvider);
                jweObject.a(encrypter);
                encryptedPayload = jweObject.h();
            }
            return encryptedPayload;
        } finally {
            removeProvider();
        }
    }

    @NonNull
    EphemeralKeyPair generateEphemeralKeys() {
        try {
            addProvider();
            final KeyPair keyPair = generateKeyPair();

            final String ephemPubKey = new com.nimbusds.jose.jwk.b.a(com.nimbusds.jose.jwk.a.a, (ECPublicKey) keyPair.getPublic()).a().toJSONString();
            final String ephemPrvKey = new com.nimbusds.jose.jwk.b.a(com.nimbusds.jose.jwk.a.a, (ECPublicKey) keyPair.getPublic()).a((ECPrivateKey) keyPair.getPrivate()).a().toJSONString();

            return new EphemeralKeyPair(ephemPubKey.getBytes(), ephemPrvKey.getBytes());
        } finally {
            removeProvider();
        }
    }

    void validateCertificate(@NonNull final String certificatePem) {
        try {
            // Throw an exception if it was not possible to parse the certificate.
            parseCertificate(new com.nimbusds.jose.b.a(stripPemHeaders(certificatePem)).a());
        } catch (Exception e) {
            throw new InvalidInputException("X509 Certificate could not be parsed: " + certificatePem);
        }
    }

    void validateJwk(@NonNull final String jwkString) {
        try {
            // Throw an exception if it was not possible to parse the JWK.
            com.nimbusds.jose.jwk.d.a(jwkString);
        } catch (Exception e) {
            throw new InvalidInputException("JWK public key could not be parsed: " + jwkString);
        }
    }

    /**
     * Generates an EC key pair on the secp256r1 curve.
     *
     * @return the generated EC KeyPair.
     */
    private KeyPair generateKeyPair() {
        final KeyPair pair;
        try {
            final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
            final ECGenParameterSpec sp = new ECGenParameterSpec("secp256r1");
            keyPairGenerator.initialize(sp);
            pair = keyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to obtain an instance of ECC KeyPairGenerator!", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Invalid algorithm parameter!", e);
        }
        return pair;
    }

    /**
     * Attempts to parse the specified byte array as an X.509 certificate using each installed
     * security provider. Returning the first one that succeeds, or throwing an
     * exception otherwise.
     *
     * @param certificateBytes X.509 certificate as byte array.
     * @return Parsed X.509 certificate.
     */
    private X509Certificate parseCertificate(final byte[] certificateBytes) {
        if (certificateBytes == null || certificateBytes.length == 0) {
            throw new RuntimeException("Failed to parse certificate!");
        }

        for (Provider provider : Security.getProviders()) {
            try {
                final CertificateFactory cf = CertificateFactory.getInstance("X.509", provider.getName());
                Certificate certificate = cf.generateCertificate(new ByteArrayInputStream(certificateBytes));
                if (certificate instanceof X509Certificate && certificate.getPublicKey() != null) {
                    return (X509Certificate) certificate;
                }
            } catch (Exception e) {
                continue;
            }
        }

        throw new ThreeDsException("Neither of security providers were able to parse certificate!");
    }

    private void addProvider() {
        Security.insertProviderAt(bouncyCastleProvider, 1);
    }

    private void removeProvider() {
        Security.removeProvider("SC");
    }

    /**
     * Returns the PEM certificate with the header/footer stripped out.
     */
    private String stripPemHeaders(String certificatePem) {
        final String certHeader = "-----BEGIN";
        final int certHeaderIndex = certificatePem.indexOf(certHeader);
        if (certHeaderIndex == -1) {
            return certificatePem;
        }

        final int startIndex = certificatePem.indexOf("\n", certHeaderIndex);
        final int endIndex = certificatePem.indexOf("-----END");

        return certificatePem.substring(startIndex, endIndex);
    }

    class ThreeDsException extends RuntimeException {

        ThreeDsException(String message) {
            super(message);
        }

        ThreeDsException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
