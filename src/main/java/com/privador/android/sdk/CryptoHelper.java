/*
 * Wraps the Nimbus JOSE library and the Spongy Castle provider for the SDK's cryptography. It
 * verifies ACS-signed JWS content against a DS CA certificate and encrypts and decrypts JWE
 * messages with keys derived from ephemeral EC key agreement. It also encrypts a payload to a DS
 * public key (RSA or EC), generates P-256 ephemeral key pairs and checks that certificate and JWK
 * strings parse. Most operations register the shared provider at top priority and remove it in a
 * finally block. deriveKey supplies a 32-byte secret whose halves serve the two directions.
 */
package com.privador.android.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.crypto.impl.ConcatKDF;
import com.nimbusds.jose.crypto.impl.ECDH;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.jose.util.X509CertChainUtils;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKey;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import org.garmeza.threeds.core.exceptions.InvalidInputException;

final class CryptoHelper {

    /**
     * One provider instance is shared by every call: it is inserted and removed around each
     * operation and is also passed explicitly to the encrypters and the decrypter.
     */
    private static final BouncyCastleProvider bouncyCastleProvider = new BouncyCastleProvider();

    private static final Logger logger = new Logger(CryptoHelper.class);

    /**
     * A128GCM takes a 128-bit key, which is why the derived 32-byte secrets are cut to 16-byte
     * halves below.
     */
    @NonNull
    private final static EncryptionMethod encryptionMethod = EncryptionMethod.A128GCM;

    @NonNull
    String verifySignature(@NonNull String acsSignedContentStr, byte[] dsCaCertificate) {
        logger.logDebug("Entered verifySignature, acsSignedContentStr: '" + acsSignedContentStr + "', dsCaCertificatePem: '" + new String(dsCaCertificate) + "'");

        try {
            addProvider();

            final JWSObject jwsObject = JWSObject.parse(acsSignedContentStr);

            // The x5c chain must lead to the DS CA certificate, and its first certificate's key
            // must verify the signature.
            final List<X509Certificate> chain = X509CertChainUtils.parse(jwsObject.getHeader().getX509CertChain());
            // The DS CA may arrive as PEM or as bare base64; the headers are stripped and the
            // remainder is base64-decoded to DER.
            final X509Certificate dsCa = parseCertificate(new Base64(stripPemHeaders(new String(dsCaCertificate))).decode());
            // The DS CA is the only trust anchor, so the x5c chain must end at it.
            final PKIXParameters parameters = new PKIXParameters(Collections.singleton(new TrustAnchor(dsCa, null)));
            // Revocation checking is off, so validation needs no CRL or OCSP lookup.
            parameters.setRevocationEnabled(false);
            // validate throws when the chain does not lead to the anchor; that exception reaches
            // the catch below.
            CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(chain), parameters);
            // The signature is checked with the public key of the first chain certificate, and the
            // verifier is chosen from the JWS header's algorithm.
            if (!jwsObject.verify(new DefaultJWSVerifierFactory().createJWSVerifier(jwsObject.getHeader(), chain.get(0).getPublicKey()))) {
                throw new ThreeDsException("The signature does not match the signed content");
            }

            return jwsObject.getPayload().toString();
        } catch (Exception e) {
            String message = "Failed to parse/verify the signature";
            logger.logDebugWithError(message, e);
            throw new ThreeDsException(message, e);
        } finally {
            removeProvider();
        }
    }

    /**
     * Both keys arrive as JWK JSON bytes, and the nonce must be a decimal int string; a
     * non-numeric nonce throws NumberFormatException, although the finally block still removes the
     * provider.
     */
    @NonNull
    String encryptJwe(byte[] payload, byte[] acsEphemPubKey, byte[] ephemPrvKey, @Nullable String keyId, @Nullable String partyVInfo, @NonNull final String nonce) throws JOSEException, ParseException {
        try {
            addProvider();
            final ECPublicKey acsPublicKey = ((ECKey) JWK.parse(new String(acsEphemPubKey))).toECPublicKey();
            final ECPrivateKey sdkPrivateKey = ((ECKey) JWK.parse(new String(ephemPrvKey))).toECPrivateKey();

            final int nonceInt = Integer.parseInt(nonce);
            // Builds a 12-byte IV that is zero except for the last four bytes, which hold the
            // nonce big-endian; nonce "5" gives eleven zero bytes followed by 0x05.
            final ByteBuffer byteBuffer = ByteBuffer.allocate(12);
            byteBuffer.putInt(8, nonceInt);

            final SecretKey ss = deriveKey(sdkPrivateKey, acsPublicKey, partyVInfo);
            // First half of the derived secret is the content encryption key
            final byte[] contentKey = ByteUtils.subArray(ss.getEncoded(), 0, ss.getEncoded().length / 2);

            // DIR means the token carries no wrapped key; the counter IV goes into the header's iv
            // parameter, and keyId may be null.
            final JWEHeader header = new JWEHeader.Builder(JWEAlgorithm.DIR, encryptionMethod).iv(Base64URL.encode(byteBuffer.array())).keyID(keyId).build();
            final JWEObject jweObject = new JWEObject(header, new Payload(payload));
            // Perform encryption
            final DirectEncrypter encrypter = new DirectEncrypter(contentKey);
            encrypter.getJCAContext().setContentEncryptionProvider(bouncyCastleProvider);
            jweObject.encrypt(encrypter);

            return jweObject.serialize();
        } finally {
            removeProvider();
        }
    }

    /**
     * Uses the same derivation as encryptJwe with the same inputs, so both directions share one
     * secret and are split by half.
     */
    @NonNull
    String decryptJwe(byte[] jwe, byte[] acsEphemPubKey, byte[] ephemPrvKey, @Nullable String partyVInfo) throws JOSEException, ParseException {
        try {
            addProvider();
            final ECPublicKey acsPublicKey = ((ECKey) JWK.parse(new String(acsEphemPubKey))).toECPublicKey();

            final ECPrivateKey sdkPrivateKey = ((ECKey) JWK.parse(new String(ephemPrvKey))).toECPrivateKey();

            final SecretKey ss = deriveKey(sdkPrivateKey, acsPublicKey, partyVInfo);
            // Second half of the derived secret is the content decryption key
            final byte[] contentKey = ByteUtils.subArray(ss.getEncoded(), ss.getEncoded().length / 2, ss.getEncoded().length / 2);

            final JWEObject jweObject = JWEObject.parse(new String(jwe));

            final DirectDecrypter decrypter = new DirectDecrypter(contentKey);
            decrypter.getJCAContext().setProvider(bouncyCastleProvider);
            jweObject.decrypt(decrypter);

            return jweObject.getPayload().toString();
        } finally {
            removeProvider();
        }
    }

    /**
     * The DS key decides the branch: an RSA key gets RSA-OAEP-256, and an EC key gets DIR with a
     * key derived from sdkPrvKey. Any other JWK type leaves encryptedPayload null, and null is
     * what is returned.
     */
    @NonNull
    String encryptPayload(@NonNull final String payload, @Nullable String partyVInfo, String keyId, byte[] dsPublicKeyJwk, byte[] sdkPrvKey) throws JOSEException, ParseException {
        try {
            addProvider();
            String encryptedPayload = null;

            final JWK jwk = JWK.parse(new String(dsPublicKeyJwk));
            if (jwk instanceof RSAKey) {
                final RSAPublicKey dsPublicKey = ((RSAKey) jwk).toRSAPublicKey();

                final JWEHeader.Builder builder = new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, encryptionMethod);
                // kid is added only when Base64Utils.isNotEmpty accepts keyId.
                if (Base64Utils.isNotEmpty(keyId)) {
                    builder.keyID(keyId);
                }
                final JWEHeader header = builder.build();

                final Payload payloadJwe = new Payload(payload);
                final JWEObject jweObject = new JWEObject(header, payloadJwe);

                // Create an RSA encrypter with the specified public RSA key
                final JWEEncrypter encrypter = new RSAEncrypter(dsPublicKey);
                encrypter.getJCAContext().setContentEncryptionProvider(bouncyCastleProvider);
                jweObject.encrypt(encrypter);
                encryptedPayload = jweObject.serialize();
            } else if (jwk instanceof ECKey) {
                final ECPublicKey dsPublicKey = ((ECKey) jwk).toECPublicKey();

                // sdkPrvKey must be a full EC JWK that includes the private part; its public half
                // is placed in the epk header so the receiver can derive the same key.
                final ECKey sdkKey = (ECKey) JWK.parse(new String(sdkPrvKey));

                final SecretKey ss = deriveKey(sdkKey.toECPrivateKey(), dsPublicKey, partyVInfo);
                // Takes the first 16 of the 32 derived bytes, the same half encryptJwe uses for
                // outgoing data.
                final byte[] contentKey = ByteUtils.subArray(ss.getEncoded(), 0, 16);

                final JWEHeader.Builder headerBuilder = new JWEHeader.Builder(JWEAlgorithm.DIR, encryptionMethod).ephemeralPublicKey(sdkKey.toPublicJWK());
                if (Base64Utils.isNotEmpty(keyId)) {
                    headerBuilder.keyID(keyId);
                }

                final JWEHeader header = headerBuilder.build();
                final Payload payloadJwe = new Payload(payload);
                final JWEObject jweObject = new JWEObject(header, payloadJwe);

                // Create an Elliptic Curve encrypter with the AES Key
                final DirectEncrypter encrypter = new DirectEncrypter(contentKey);
                encrypter.getJCAContext().setContentEncryptionProvider(bouncyCastleProvider);
                jweObject.encrypt(encrypter);
                encryptedPayload = jweObject.serialize();
            }
            return encryptedPayload;
        } finally {
            removeProvider();
        }
    }

    /**
     * Returns two JSON JWKs encoded with the platform default charset: one with the public key
     * only, and one that adds the private scalar. The decoders elsewhere in this class read them
     * back with new String and the same default charset.
     */
    @NonNull
    EphemeralKeyPair generateEphemeralKeys() {
        try {
            addProvider();
            final KeyPair keyPair = generateKeyPair();

            final String ephemPubKey = new ECKey.Builder(Curve.P_256, (ECPublicKey) keyPair.getPublic()).build().toJSONString();
            // This builds the same public key again and adds the private key, so the JSON also
            // contains "d".
            final String ephemPrvKey = new ECKey.Builder(Curve.P_256, (ECPublicKey) keyPair.getPublic()).privateKey((ECPrivateKey) keyPair.getPrivate()).build().toJSONString();

            return new EphemeralKeyPair(ephemPubKey.getBytes(), ephemPrvKey.getBytes());
        } finally {
            removeProvider();
        }
    }

    /**
     * Any parse failure becomes an InvalidInputException carrying the input text, and the original
     * cause is not attached.
     */
    void validateCertificate(@NonNull final String certificatePem) {
        try {
            // Throw an exception if it was not possible to parse the certificate.
            parseCertificate(new Base64(stripPemHeaders(certificatePem)).decode());
        } catch (Exception e) {
            throw new InvalidInputException("X509 Certificate could not be parsed: " + certificatePem);
        }
    }

    /**
     * This checks only that the text parses as some JWK; the key type is not checked.
     */
    void validateJwk(@NonNull final String jwkString) {
        try {
            // Throw an exception if it was not possible to parse the JWK.
            JWK.parse(jwkString);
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
        // secp256r1 is the same curve as the P_256 named when the keys are serialized in
        // generateEphemeralKeys. Checked exceptions are rethrown as RuntimeException.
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
     * ECDH shared secret run through the Concat KDF (SHA-256, 256 bits) with partyVInfo.
     */
    private static SecretKey deriveKey(ECPrivateKey privateKey, ECPublicKey publicKey, @Nullable String partyVInfo) throws JOSEException {
        // The raw ECDH secret goes through Concat KDF with an empty AlgorithmID and PartyUInfo.
        // PartyVInfo is the UTF-8 bytes of partyVInfo, or empty when it is null. SuppPubInfo is
        // 256, and there is no SuppPrivInfo. The output is 256 bits, that is 32 bytes.
        final SecretKey z = ECDH.deriveSharedSecret(publicKey, privateKey, null);
        return new ConcatKDF("SHA-256").deriveKey(z, 256,
                ConcatKDF.encodeDataWithLength(new byte[0]),
                ConcatKDF.encodeDataWithLength(new byte[0]),
                ConcatKDF.encodeDataWithLength(partyVInfo == null ? new byte[0] : partyVInfo.getBytes(StandardCharsets.UTF_8)),
                ConcatKDF.encodeIntData(256),
                ConcatKDF.encodeNoData());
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
        // Null and empty input are rejected before any provider is tried.
        if (certificateBytes == null || certificateBytes.length == 0) {
            throw new RuntimeException("Failed to parse certificate!");
        }

        // Providers are tried in priority order, so Spongy Castle goes first when addProvider ran
        // beforehand, as in verifySignature; validateCertificate never adds it.
        for (Provider provider : Security.getProviders()) {
            try {
                final CertificateFactory cf = CertificateFactory.getInstance("X.509", provider.getName());
                Certificate certificate = cf.generateCertificate(new ByteArrayInputStream(certificateBytes));
                // A result is accepted only if it is an X509Certificate with a public key; a
                // provider that fails or returns something else is skipped.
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
        // Position 1 is the most preferred slot. The JCA makes no change if a provider of the same
        // name is already installed.
        Security.insertProviderAt(bouncyCastleProvider, 1);
    }

    private void removeProvider() {
        // Spongy Castle's provider is named "SC", so this undoes addProvider.
        Security.removeProvider("SC");
    }

    /**
     * Returns the PEM certificate with the header/footer stripped out.
     */
    private String stripPemHeaders(String certificatePem) {
        // Returns the text between the end of the BEGIN line and the start of the END marker. For
        // "-----BEGIN X-----\nAB==\n-----END X-----" it returns "\nAB==\n". Text with no BEGIN
        // marker is returned unchanged. If BEGIN is present but a newline or the END marker is
        // missing, substring throws.
        final String certHeader = "-----BEGIN";
        final int certHeaderIndex = certificatePem.indexOf(certHeader);
        if (certHeaderIndex == -1) {
            return certificatePem;
        }

        final int startIndex = certificatePem.indexOf("\n", certHeaderIndex);
        final int endIndex = certificatePem.indexOf("-----END");

        return certificatePem.substring(startIndex, endIndex);
    }

    /**
     * Unchecked exception used for parse and verification failures in this class.
     */
    class ThreeDsException extends RuntimeException {

        ThreeDsException(String message) {
            super(message);
        }

        ThreeDsException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
