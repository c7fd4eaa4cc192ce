/*
 * Builds a challenge request message from the current transaction, serializes its non-transient
 * fields to JSON with Gson, and encrypts that JSON as a JWE using the session's keys. fromSession
 * fills the transaction IDs and counter, the setters add the user's entry, cancel, resend or OOB
 * flag, and encryptRequest comes last. Every successful encryption advances the session's SDK
 * counter, so requests in one session must be encrypted in the order they are sent.
 */
package com.privador.android.sdk;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import org.garmeza.threeds.core.ChallengeParameters;

final class ChallengeRequest extends BaseMessage {
    private static final String logTag = ChallengeRequest.class.getSimpleName();

    /**
     * transient keeps the logger out of the JSON body.
     */
    private final transient Logger logger = new Logger(ChallengeRequest.class);

    @SerializedName("challengeDataEntry")
    String challengeDataEntry;

    @SerializedName("challengeHTMLDataEntry")
    String challengeHtmlDataEntry;

    @SerializedName("challengeCancel")
    String challengeCancel;

    @SerializedName("resendChallenge")
    String resendChallenge;

    @SerializedName("sdkCounterStoA")
    String sdkCounterStoA;

    @SerializedName("oobContinue")
    Boolean oobContinue;

    @SerializedName("threeDSServerTransID")
    String threeDsServerTransId;

    @SerializedName("sdkTransID")
    String sdkTransId;

    @SerializedName("acsTransID")
    String acsTransId;

    /**
     * Both are transient, so they are used locally but never serialized into the message.
     */
    transient String acsUrl;
    transient TransactionContext session;

    /**
     * Private so instances come only from fromSession, which sets the session that encryptRequest
     * needs.
     */
    private ChallengeRequest() {
        this.messageType = MessageType.C_REQ.getValue();
        this.messageVersion = "2.1.0";
    }

    /**
     * Gson leaves out null fields by default, so setters that are never called add no entry to the
     * JSON.
     */
    String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * The counter used for encryption is read at call time and raised by one only after encryptJwe
     * returns. For example, counter 4 encrypts with "4" and leaves the session at 5, while an
     * exception leaves it at 4.
     */
    String encryptRequest() throws com.nimbusds.jose.JOSEException, java.text.ParseException {
        logger.logDebug("Encryption challenge request was started");
        CryptoHelper cryptoHelper = new CryptoHelper();
        // The current SDK counter goes into the encryption as a string.
        String jwe = cryptoHelper.encryptJwe(this.toJson().getBytes(), session.getAcsEphemPubKey().getBytes(), session.getEphemeralKeyPair().getPrivateKey(), acsTransId, PrivaDor2ServiceImpl.sdkIdentifier, String.valueOf(session.getSdkCounter()));
        logger.logDebug("Challenge request was successfully encrypted. Result: " + jwe);
        session.setSdkCounter(session.getSdkCounter() + 1);
        return jwe;
    }

    static ChallengeRequest fromSession(TransactionContext trx) {
        final ChallengeParameters challengeParameters = trx.getChallengeParameters();
        ChallengeRequest request = new ChallengeRequest();
        request.session = trx;
        request.threeDsServerTransId = challengeParameters.get3DSServerTransactionID();
        request.acsUrl = trx.getAcsUrl();
        request.sdkTransId = trx.getSdkTransactionId();
        // Zero-padded to at least three digits: 7 gives "007", and 1234 stays "1234". The value is
        // fixed here, before encryptRequest raises the counter.
        request.sdkCounterStoA = String.format(Locale.US, "%03d", trx.getSdkCounter());
        request.acsTransId = challengeParameters.getAcsTransactionID();
        return request;
    }

    void setChallengeDataEntry(String challengeDataEntry) {
        this.challengeDataEntry = challengeDataEntry;
    }

    void setChallengeHtmlDataEntry(String challengeHtmlDataEntry) {
        this.challengeHtmlDataEntry = challengeHtmlDataEntry;
    }

    void setChallengeCancel(String challengeCancel) {
        this.challengeCancel = challengeCancel;
    }

    void setResendChallenge(String resendChallenge) {
        this.resendChallenge = resendChallenge;
    }

    void setOobContinue(Boolean oobContinue) {
        this.oobContinue = oobContinue;
    }
}
