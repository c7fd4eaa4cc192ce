package com.privador.android.sdk;

import java.io.Serializable;

import org.garmeza.threeds.core.ChallengeParameters;
import org.garmeza.threeds.core.ui.UiCustomization;

/**
 * Carried to the challenge activity as a Serializable Intent extra. Every non-transient field type
 * must be serializable, or writing the extra throws NotSerializableException.
 */
final class TransactionContext implements Serializable {

    private ChallengeParameters challengeParameters;
    private String sdkTransactionId;
    private UiCustomization uiCustomization;
    /**
     * Absolute wall-clock time in epoch milliseconds, not a duration.
     */
    private long expiryTime;
    private EphemeralKeyPair ephemeralKeyPair;
    private String acsTransactionId;
    private String acsReferenceNumber;
    private int maxAttempts = 0;
    private int pageIndex = 0;

    ChallengeParameters getChallengeParameters() {
        return challengeParameters;
    }

    String getSdkTransactionId() {
        return sdkTransactionId;
    }

    UiCustomization getUiCustomization() {
        return uiCustomization;
    }

    long getExpiryTime() {
        return expiryTime;
    }

    EphemeralKeyPair getEphemeralKeyPair() {
        return ephemeralKeyPair;
    }

    int getMaxAttempts() { return maxAttempts; }

    int getPageIndex() { return pageIndex; }

    String getAcsTransactionId() {
        return acsTransactionId;
    }

    String getAcsReferenceNumber() {
        return acsReferenceNumber;
    }

    void setChallengeParameters(ChallengeParameters challengeParameters) {
        this.challengeParameters = challengeParameters;
    }

    void setSdkTransactionId(String sdkTransactionId) {
        this.sdkTransactionId = sdkTransactionId;
    }

    void setUiCustomization(UiCustomization uiCustomization) {
        this.uiCustomization = uiCustomization;
    }

    void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    void setEphemeralKeyPair(EphemeralKeyPair ephemeralKeyPair) {
        this.ephemeralKeyPair = ephemeralKeyPair;
    }

    void setMaxAttempts(int maxAttempts) { this.maxAttempts = maxAttempts; }

    void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }

    void setAcsTransactionId(String acsTransactionId) {
        this.acsTransactionId = acsTransactionId;
    }

    void setAcsReferenceNumber(String acsReferenceNumber) {
        this.acsReferenceNumber = acsReferenceNumber;
    }

    /**
     * Transient handlers and uiState are not serialized. They are null after the context is
     * restored and must be set again.
     */
    private transient ChallengeHandler requestHandler;

    ChallengeHandler getRequestHandler() {
        return requestHandler;
    }

    void setRequestHandler(ChallengeHandler handler) {
        this.requestHandler = handler;
    }

    private transient ChallengeHandler responseHandler;

    ChallengeHandler getResponseHandler() {
        return responseHandler;
    }
    void setResponseHandler(ChallengeHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    private transient ChallengeUiState uiState;

    ChallengeUiState getUiState() {
        return uiState;
    }

    void setUiState(ChallengeUiState uiState) {
        this.uiState = uiState;
    }

    private boolean screenProtectionEnabled;

    public boolean isScreenProtectionEnabled() {
        return screenProtectionEnabled;
    }

    public void setScreenProtectionEnabled(boolean screenProtectionEnabled) {
        this.screenProtectionEnabled = screenProtectionEnabled;
    }

    private String messageExtension;

    public String getMessageExtension() {
        return messageExtension;
    }

    public void setMessageExtension(String messageExtension) {
        this.messageExtension = messageExtension;
    }
}
