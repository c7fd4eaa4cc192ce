/*
 * Holds the state of one challenge flow as a Serializable bean, so doChallenge can pass it as an
 * Intent extra when it starts ChallengeFlowActivity. The non-transient fields survive
 * serialization, so the objects set into challengeParameters, uiCustomization and ephemeralKeyPair
 * must themselves be serializable. The image handlers and UI state do not survive it. sdkCounter
 * and pageIndex start at 0 and change only through their setters.
 */
package com.privador.android.sdk;

import java.io.Serializable;

import org.garmeza.threeds.core.ChallengeParameters;
import org.garmeza.threeds.core.ui.UiCustomization;

final class TransactionContext implements Serializable {

    private ChallengeParameters challengeParameters;
    private String sdkTransactionId;
    private UiCustomization uiCustomization;
    /**
     * An absolute time in milliseconds since the epoch, which doChallenge sets to now plus the
     * timeout in minutes.
     */
    private long expiryTime;
    private EphemeralKeyPair ephemeralKeyPair;
    private String acsEphemPubKey;
    private String acsUrl;
    private int sdkCounter = 0;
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

    int getSdkCounter() { return sdkCounter; }

    int getPageIndex() { return pageIndex; }

    String getAcsEphemPubKey() {
        return acsEphemPubKey;
    }

    String getAcsUrl() {
        return acsUrl;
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

    void setSdkCounter(int sdkCounter) { this.sdkCounter = sdkCounter; }

    void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }

    void setAcsEphemPubKey(String acsEphemPubKey) {
        this.acsEphemPubKey = acsEphemPubKey;
    }

    void setAcsUrl(String acsUrl) {
        this.acsUrl = acsUrl;
    }

    /**
     * Transient images and uiState are not serialized. They are null after the context is
     * restored and must be set again.
     */
    private transient ChallengeHandler issuerImage;

    ChallengeHandler getIssuerImage() {
        return issuerImage;
    }

    void setIssuerImage(ChallengeHandler issuerImage) {
        this.issuerImage = issuerImage;
    }

    private transient ChallengeHandler psImage;

    ChallengeHandler getPsImage() {
        return psImage;
    }
    void setPsImage(ChallengeHandler psImage) {
        this.psImage = psImage;
    }

    private transient ChallengeUiState uiState;

    ChallengeUiState getUiState() {
        return uiState;
    }

    void setUiState(ChallengeUiState uiState) {
        this.uiState = uiState;
    }

    /**
     * Serialized with the rest of the context. doChallenge sets it to true unless a debuggable
     * build has a config value that does not parse as true.
     */
    private boolean screenProtectionEnabled;

    public boolean isScreenProtectionEnabled() {
        return screenProtectionEnabled;
    }

    public void setScreenProtectionEnabled(boolean screenProtectionEnabled) {
        this.screenProtectionEnabled = screenProtectionEnabled;
    }

    /**
     * Not transient, so the last response string stays with the context when it is serialized and
     * restored.
     */
    private String lastResponse;

    public String getLastResponse() {
        return lastResponse;
    }

    public void setLastResponse(String lastResponse) {
        this.lastResponse = lastResponse;
    }
}
