// A small working stand-in for servers the tests can't have: the issuer's access control server (ACS) and the
// directory server (DS) side that decrypts the device data and signs the ACS content. Test code only.
package acsstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.impl.ConcatKDF;
import com.nimbusds.jose.crypto.impl.ECDH;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.x509.X509V3CertificateGenerator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

/**
 * Stand-in ACS and DS on https://localhost:PORT. Its TLS certificate is trusted through the javax.net.ssl.trustStore
 * system properties (a PKCS12 file under java.io.tmpdir), so the SDK's TlsHttpClient stays as it is.
 * Start one before the JVM's first other TLS use: Conscrypt (Robolectric) caches the default trust manager.
 */
public final class AcsStandIn {

    /** Makes the NEXT CRes faulty in one way; see failNextCRes. */
    public enum Fault { WRONG_COUNTER, MISSING_ELEMENT, UNENCRYPTED, ERROR_MESSAGE }

    private static final String VERSION = "2.1.0";
    private static final String JOSE = "application/jose; charset=UTF-8";
    private static final String JSON = "application/json; charset=UTF-8";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static SSLContext serverTls;

    private final String challengeType;
    private final String answer;
    private final boolean rsa;
    private final String dsId = "F000000001";
    private final String dsKeyId = UUID.randomUUID().toString();
    private final KeyPair dsKeys;
    private final KeyPair signKeys;
    private final X509Certificate caCert;
    private final X509Certificate signCert;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "acs-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Txn> transactions = new ConcurrentHashMap<>();
    private final List<String> errorMessages = new CopyOnWriteArrayList<>();
    private final List<String> challengeRequests = new CopyOnWriteArrayList<>();
    private volatile Fault fault;

    private static final class Txn {
        final String threeDSServerTransID = UUID.randomUUID().toString();
        final String acsTransID = UUID.randomUUID().toString();
        String sdkTransID;
        byte[] key; // derive(acsPriv, sdkPub, sdkReferenceNumber): first half CReq, last half CRes
        int sdkCounter;
        int acsCounter;
        int page = 1;
    }

    /**
     * @param challengeType acsUiType of the pages: "01" text, "02" single select, "03" multi select, "04" OOB, "05" HTML
     * @param answer        the entry that authenticates: the code, the option key(s) comma-joined, "true" for OOB
     *                      (oobContinue), for HTML the value of a field of the form's query
     * @param rsaDsKey      RSA 2048 DS keys and PS256 signed content instead of EC P-256 and ES256
     */
    public static AcsStandIn start(String challengeType, String answer, boolean rsaDsKey) {
        try {
            return new AcsStandIn(challengeType, answer, rsaDsKey);
        } catch (Exception e) {
            throw new IllegalStateException("ACS stand-in could not start", e);
        }
    }

    private AcsStandIn(String challengeType, String answer, boolean rsa) throws Exception {
        this.challengeType = challengeType;
        this.answer = answer;
        this.rsa = rsa;
        dsKeys = keyPair(rsa);
        KeyPair caKeys = keyPair(rsa);
        signKeys = keyPair(rsa);
        caCert = certificate("CN=Stand-in DS CA", caKeys.getPublic(), "CN=Stand-in DS CA", caKeys.getPrivate(), true, null);
        signCert = certificate("CN=Stand-in ACS", signKeys.getPublic(), "CN=Stand-in DS CA", caKeys.getPrivate(), false, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls()));
        server.createContext("/acs", this::acs);
        server.createContext("/img/", this::image);
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String getDsId() {
        return dsId;
    }

    public String getDsKeyId() {
        return dsKeyId;
    }

    public String getDsPublicJwk() {
        return rsa ? new RSAKey.Builder((RSAPublicKey) dsKeys.getPublic()).keyID(dsKeyId).build().toJSONString()
                : new ECKey.Builder(Curve.P_256, (ECPublicKey) dsKeys.getPublic()).keyID(dsKeyId).build().toJSONString();
    }

    public String getDsCaCertificatePem() {
        try {
            return "-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(caCert.getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getAcsUrl() {
        return "https://localhost:" + server.getAddress().getPort() + "/acs";
    }

    /** The plain JSON messages (the SDK's error messages) posted to the ACS URL, in order. */
    public List<String> receivedErrorMessages() {
        return errorMessages;
    }

    /** The decrypted CReq JSON texts, in order. */
    public List<String> receivedChallengeRequests() {
        return challengeRequests;
    }

    /**
     * One-shot: the next CRes gets acsCounterAtoS off by one (WRONG_COUNTER), loses acsTransID (MISSING_ELEMENT), repeats
     * messageType (DUPLICATE_ELEMENT), says messageVersion 2.2.0 (WRONG_VERSION), names another sdkTransID
     * (UNKNOWN_TRANS_ID), goes unencrypted as application/json (UNENCRYPTED), or is replaced by an ACS error message 403
     * (ERROR_MESSAGE).
     */
    public void failNextCRes(Fault fault) {
        this.fault = fault;
    }

    /** The DS side: decrypts the AReq device data (JWE) and returns its JSON. */
    public String decryptDeviceData(String jwe) {
        try {
            JWEObject object = JWEObject.parse(jwe);
            if (!dsKeyId.equals(object.getHeader().getKeyID())) {
                throw new IllegalArgumentException("Unknown DS key id " + object.getHeader().getKeyID());
            }
            if (rsa) {
                object.decrypt(new RSADecrypter(dsKeys.getPrivate()));
            } else {
                ECPublicKey epk = object.getHeader().getEphemeralPublicKey().toECKey().toECPublicKey();
                object.decrypt(new DirectDecrypter(Arrays.copyOf(derive(dsKeys.getPrivate(), epk, dsId), 16)));
            }
            return object.getPayload().toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("Device data can't be decrypted", e);
        }
    }

    /**
     * The DS and ACS side of an AReq that asks for a challenge. Returns threeDSServerTransID, acsTransID,
     * acsReferenceNumber and acsSignedContent, the challenge parameters the merchant passes to doChallenge.
     */
    public Map<String, String> authenticate(String sdkTransID, String deviceData, String sdkEphemPubKey, String sdkAppID,
                                            String sdkReferenceNumber, String messageVersion) {
        // Checks only the message version and that three IDs are not empty. A real DS and ACS
        // validate many more AReq elements, which this method is not even given.
        if (!VERSION.equals(messageVersion) || isEmpty(sdkTransID) || isEmpty(sdkAppID) || isEmpty(sdkReferenceNumber)) {
            throw new IllegalArgumentException("AReq not accepted: " + messageVersion + ", " + sdkTransID + ", " + sdkAppID + ", " + sdkReferenceNumber);
        }
        decryptDeviceData(deviceData);
        try {
            ECKey acsKey = new ECKeyGenerator(Curve.P_256).generate();
            Txn txn = new Txn();
            txn.sdkTransID = sdkTransID;
            txn.key = derive(acsKey.toECPrivateKey(), ECKey.parse(sdkEphemPubKey).toECPublicKey(), sdkReferenceNumber);
            transactions.put(txn.acsTransID, txn);
            String payload = "{\"acsEphemPubKey\":" + acsKey.toPublicJWK().toJSONString() + ",\"sdkEphemPubKey\":" + sdkEphemPubKey
                    + ",\"acsURL\":\"" + getAcsUrl() + "\"}";
            JWSHeader header = new JWSHeader.Builder(rsa ? JWSAlgorithm.PS256 : JWSAlgorithm.ES256)
                    .x509CertChain(Arrays.asList(com.nimbusds.jose.util.Base64.encode(signCert.getEncoded()), com.nimbusds.jose.util.Base64.encode(caCert.getEncoded())))
                    .build();
            JWSObject jws = new JWSObject(header, new Payload(payload));
            jws.sign(rsa ? new RSASSASigner(signKeys.getPrivate()) : new ECDSASigner((ECPrivateKey) signKeys.getPrivate()));
            Map<String, String> result = new LinkedHashMap<>();
            result.put("threeDSServerTransID", txn.threeDSServerTransID);
            result.put("acsTransID", txn.acsTransID);
            // A fixed value for every transaction; a real ACS sends the reference number EMVCo
            // assigned to it.
            result.put("acsReferenceNumber", "STAND-IN-ACS-REF-0001");
            result.put("acsSignedContent", jws.serialize());
            return result;
        } catch (Exception e) {
            throw new IllegalArgumentException("AReq not accepted", e);
        }
    }

    private void acs(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        String[] reply;
        if (body.startsWith("{")) {
            errorMessages.add(body);
            reply = new String[]{JSON, ""};
        } else {
            reply = challenge(body);
        }
        send(exchange, 200, reply[0], reply[1].getBytes(StandardCharsets.UTF_8));
    }

    /** Answers one encrypted CReq with {content type, body}. */
    private synchronized String[] challenge(String jwe) {
        Txn txn = null;
        JsonObject creq;
        try {
            JWEObject object = JWEObject.parse(jwe);
            txn = transactions.get(String.valueOf(object.getHeader().getKeyID()));
            if (txn == null) {
                return error(null, "301", "Transaction ID not recognized", "kid");
            }
            object.decrypt(new DirectDecrypter(Arrays.copyOf(txn.key, 16)));
            creq = JsonParser.parseString(object.getPayload().toString()).getAsJsonObject();
        } catch (Exception e) {
            return error(txn, "302", "Data decryption failure", "CReq");
        }
        challengeRequests.add(creq.toString());
        if (!"CReq".equals(text(creq, "messageType"))) {
            return error(txn, "101", "Message received invalid", "messageType");
        }
        if (!VERSION.equals(text(creq, "messageVersion"))) {
            return error(txn, "102", "Message version number not supported", VERSION);
        }
        String[] ids = {"threeDSServerTransID", "acsTransID", "sdkTransID", "sdkCounterStoA"};
        for (String id : ids) {
            if (isEmpty(text(creq, id))) {
                return error(txn, "201", "Required data element missing", id);
            }
        }
        if (!txn.threeDSServerTransID.equals(text(creq, ids[0])) || !txn.acsTransID.equals(text(creq, ids[1])) || !txn.sdkTransID.equals(text(creq, ids[2]))) {
            return error(txn, "301", "Transaction ID not recognized", "threeDSServerTransID, acsTransID or sdkTransID");
        }
        if (!counter(txn.sdkCounter).equals(text(creq, ids[3]))) {
            return error(txn, "302", "Data decryption failure", "sdkCounterStoA");
        }
        txn.sdkCounter++;

        JsonObject cres = new JsonObject();
        cres.addProperty("messageType", "CRes");
        cres.addProperty("messageVersion", VERSION);
        cres.addProperty("threeDSServerTransID", txn.threeDSServerTransID);
        cres.addProperty("acsTransID", txn.acsTransID);
        cres.addProperty("sdkTransID", txn.sdkTransID);
        cres.addProperty("acsCounterAtoS", counter(txn.acsCounter++));
        String entry = text(creq, "05".equals(challengeType) ? "challengeHTMLDataEntry" : "04".equals(challengeType) ? "oobContinue" : "challengeDataEntry");
        if (creq.has("challengeCancel")) {
            complete(cres, txn, "N");
        } else if ("Y".equals(text(creq, "resendChallenge"))) {
            txn.page++;
            page(cres, txn);
        } else if (entry == null) {
            page(cres, txn);
        } else {
            complete(cres, txn, matches(entry) ? "Y" : "N");
        }

        Fault fault = this.fault;
        this.fault = null;
        if (fault == Fault.ERROR_MESSAGE) {
            return error(txn, "403", "Transient system failure", "Stand-in fault");
        }
        if (fault == Fault.WRONG_COUNTER) cres.addProperty("acsCounterAtoS", counter(txn.acsCounter));
        if (fault == Fault.MISSING_ELEMENT) cres.remove("acsTransID");
        String json = cres.toString();
        if (fault == Fault.UNENCRYPTED) return new String[]{JSON, json};
        try {
            JWEObject object = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128GCM).keyID(txn.acsTransID).build(), new Payload(json));
            object.encrypt(new DirectEncrypter(Arrays.copyOfRange(txn.key, 16, 32)));
            return new String[]{JOSE, object.serialize()};
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
    }

    private void complete(JsonObject cres, Txn txn, String transStatus) {
        cres.addProperty("challengeCompletionInd", "Y");
        cres.addProperty("transStatus", transStatus);
        transactions.remove(txn.acsTransID);
    }

    private void page(JsonObject cres, Txn txn) {
        cres.addProperty("challengeCompletionInd", "N");
        cres.addProperty("acsUiType", challengeType);
        cres.add("issuerImage", images("issuer"));
        cres.add("psImage", images("ps"));
        String again = txn.page > 1 ? " (new page " + txn.page + ")" : "";
        if ("05".equals(challengeType)) {
            cres.addProperty("acsHTML", html("Enter the one-time code we sent you" + again + "."));
            cres.addProperty("acsHTMLRefresh", html("Your session was refreshed. Enter the one-time code" + again + "."));
            return;
        }
        cres.addProperty("challengeInfoHeader", "Purchase authentication");
        cres.addProperty("whyInfoLabel", "Why am I asked for this?");
        cres.addProperty("whyInfoText", "Your bank checks that it is really you making this payment.");
        cres.addProperty("expandInfoLabel", "Need help?");
        cres.addProperty("expandInfoText", "Call the number on the back of your card.");
        if (txn.page > 1) {
            cres.addProperty("challengeInfoTextIndicator", "Y");
        }
        if ("04".equals(challengeType)) {
            cres.addProperty("challengeInfoText", "Approve this payment in your banking app, then tap Continue" + again + ".");
            cres.addProperty("oobContinueLabel", "Continue");
            return;
        }
        cres.addProperty("submitAuthenticationLabel", "Submit");
        if ("01".equals(challengeType)) {
            cres.addProperty("challengeInfoText", "Enter the one-time code sent to your phone ending 1234" + again + ".");
            cres.addProperty("challengeInfoLabel", "One-time code");
            cres.addProperty("resendInformationLabel", "Send a new code");
            return;
        }
        boolean single = "02".equals(challengeType);
        cres.addProperty("challengeInfoText", (single ? "Choose where we send your one-time code" : "Select every colour printed on your card") + again + ".");
        cres.addProperty("challengeInfoLabel", single ? "Send the code to" : "Card colours");
        String[] options = single ? new String[]{"Phone ***1234", "Email j***@example.com"} : new String[]{"Red", "Green", "Blue", "Gold"};
        JsonArray selectInfo = new JsonArray();
        for (int i = 0; i < options.length; i++) {
            JsonObject option = new JsonObject();
            option.addProperty(String.valueOf(i + 1), options[i]);
            selectInfo.add(option);
        }
        cres.add("challengeSelectInfo", selectInfo);
    }

    /** The HTML page base64url-encoded; its form sends the code as the query of https://emv3ds/challenge. */
    private static String html(String text) {
        String page = "<!DOCTYPE html><html><body><h3>Purchase authentication</h3><p>" + text + "</p>"
                + "<form action=\"https://emv3ds/challenge\" method=\"get\"><input type=\"text\" name=\"code\"/>"
                + "<input type=\"submit\" value=\"Submit\"/></form></body></html>";
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(page.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject images(String name) {
        JsonObject image = new JsonObject();
        for (String size : new String[]{"medium", "high", "extraHigh"}) {
            image.addProperty(size, "https://localhost:" + server.getAddress().getPort() + "/img/" + name + "-" + size + ".png");
        }
        return image;
    }

    private boolean matches(String entry) {
        if ("03".equals(challengeType)) {
            return new HashSet<>(Arrays.asList(entry.split(","))).equals(new HashSet<>(Arrays.asList(answer.split(","))));
        }
        if ("05".equals(challengeType)) {
            for (String pair : entry.split("&")) {
                try {
                    if (URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8").equals(answer)) return true;
                } catch (Exception ignored) {
                }
            }
        }
        return entry.equals(answer);
    }

    private String[] error(Txn txn, String code, String description, String detail) {
        JsonObject erro = new JsonObject();
        erro.addProperty("messageType", "Erro");
        erro.addProperty("messageVersion", VERSION);
        erro.addProperty("errorCode", code);
        erro.addProperty("errorComponent", "A");
        erro.addProperty("errorDescription", description);
        erro.addProperty("errorDetail", detail);
        erro.addProperty("errorMessageType", "CReq");
        if (txn != null) {
            erro.addProperty("threeDSServerTransID", txn.threeDSServerTransID);
            erro.addProperty("acsTransID", txn.acsTransID);
            erro.addProperty("sdkTransID", txn.sdkTransID);
        }
        return new String[]{JSON, erro.toString()};
    }

    /** Issuer (blue) and payment-system (orange) logos as PNGs, larger for high and extraHigh. */
    private void image(HttpExchange exchange) throws IOException {
        Matcher m = Pattern.compile("/img/(issuer|ps)-(medium|high|extraHigh)\\.png").matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        int scale = "medium".equals(m.group(2)) ? 2 : "high".equals(m.group(2)) ? 3 : 4;
        BufferedImage image = new BufferedImage(50 * scale, 20 * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, "issuer".equals(m.group(1)) ? 0x1F4E9A : 0xF08A00);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The crypto contract's derive: Concat KDF (SHA-256, 256 bits) over the ECDH secret, partyVInfo as given. */
    private static byte[] derive(PrivateKey privateKey, ECPublicKey publicKey, String partyVInfo) throws JOSEException {
        SecretKey z = ECDH.deriveSharedSecret(publicKey, privateKey, null);
        byte[] otherInfo = ConcatKDF.composeOtherInfo(ConcatKDF.encodeDataWithLength(new byte[0]), ConcatKDF.encodeDataWithLength(new byte[0]),
                ConcatKDF.encodeDataWithLength(partyVInfo == null ? new byte[0] : partyVInfo.getBytes(StandardCharsets.UTF_8)),
                ConcatKDF.encodeIntData(256), ConcatKDF.encodeNoData());
        return new ConcatKDF("SHA-256").deriveKey(z, 256, otherInfo).getEncoded();
    }

    /**
     * One TLS key and self-signed certificate (SAN DNS localhost) per machine, kept in a PKCS12 file under java.io.tmpdir
     * that is also the trust store: the same file stays trusted however many stand-ins and class loaders a JVM has.
     */
    private static synchronized SSLContext serverTls() throws Exception {
        if (serverTls == null) {
            Path file = Paths.get(System.getProperty("java.io.tmpdir"), "acs-stand-in-localhost.p12");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                store.load(in, STORE_PASSWORD);
                store.getKey("server", STORE_PASSWORD).getClass();
            } catch (Exception absentOrUnreadable) {
                KeyPair keys = keyPair(false);
                X509Certificate cert = certificate("CN=localhost", keys.getPublic(), "CN=localhost", keys.getPrivate(), false, "localhost");
                store.load(null, null);
                store.setKeyEntry("server", keys.getPrivate(), STORE_PASSWORD, new Certificate[]{cert});
                store.setCertificateEntry("trusted", cert);
                Path temp = Files.createTempFile(file.getParent(), "acs-stand-in", ".p12");
                try (OutputStream out = Files.newOutputStream(temp)) {
                    store.store(out, STORE_PASSWORD);
                }
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            System.setProperty("javax.net.ssl.trustStore", file.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, STORE_PASSWORD);
            serverTls = SSLContext.getInstance("TLSv1.2");
            serverTls.init(keyManagers.getKeyManagers(), null, null);
        }
        return serverTls;
    }

    private static KeyPair keyPair(boolean rsa) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(rsa ? "RSA" : "EC");
        if (rsa) {
            generator.initialize(2048);
        } else {
            generator.initialize(new ECGenParameterSpec("secp256r1"));
        }
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey, boolean ca, String dnsName) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(new BigInteger(64, new java.security.SecureRandom()));
        generator.setSubjectDN(new X500Principal(subject));
        generator.setIssuerDN(new X500Principal(issuer));
        generator.setNotBefore(new Date(946684800000L));
        generator.setNotAfter(new Date(2493072000000L));
        generator.setPublicKey(key);
        generator.setSignatureAlgorithm("RSA".equals(issuerKey.getAlgorithm()) ? "SHA256WithRSA" : "SHA256WithECDSA");
        generator.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (dnsName != null) {
            generator.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, dnsName)));
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(generator.generate(issuerKey).getEncoded()));
    }

    private static String counter(int value) {
        return String.format(Locale.US, "%03d", value);
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
