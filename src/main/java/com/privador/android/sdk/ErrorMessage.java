/*
 * Builds the error message the SDK sends out, serialized as JSON with Gson. create copies the
 * three transaction IDs and the ACS URL from the transaction context, and the code and description
 * from the Error. setErrorMessageType can add the message type before toJson is called.
 */
package com.privador.android.sdk;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

final class ErrorMessage extends BaseMessage {
    @SerializedName("errorCode")
    String errorCode;
    @SerializedName("errorDescription")
    String errorDescription;
    @SerializedName("errorDetail")
    String errorDetail;
    /**
     * Defaults to the SDK as the reporting component; create never changes it.
     */
    @SerializedName("errorComponent")
    String errorComponent = ErrorComponent.THREE_DS_SDK.getValue();
    @SerializedName("errorMessageType")
    String errorMessageType;
    @SerializedName("threeDSServerTransID")
    String threeDsServerTransactionId;
    @SerializedName("sdkTransID")
    String sdkTransactionId;
    @SerializedName("acsTransID")
    String acsTransactionId;

    /**
     * Transient, so Gson leaves it out of the JSON; it only keeps the ACS URL alongside the
     * message for the caller.
     */
    transient String acsUrl;

    private ErrorMessage() {
        messageType = MessageType.ERROR.getValue();
        messageVersion = "2.1.0";
    }

    /**
     * Default Gson omits null fields, so errorMessageType is absent unless it was set. Inherited
     * fields such as messageType and messageVersion are included.
     */
    String toJson() {
        return new Gson().toJson(this);
    }

    static ErrorMessage create(final TransactionContext transactionContext, final Error error, final String detail) {
        final ErrorMessage instance = new ErrorMessage();

        instance.acsTransactionId = transactionContext.getChallengeParameters().getAcsTransactionID();
        instance.threeDsServerTransactionId = transactionContext.getChallengeParameters().get3DSServerTransactionID();
        instance.sdkTransactionId = transactionContext.getSdkTransactionId();
        instance.errorCode = error.getCode();
        instance.errorDescription = error.getDescription();
        instance.errorDetail = detail;
        instance.acsUrl = transactionContext.getAcsUrl();

        return instance;
    }

    void setErrorMessageType(final String errorMessageType) {
        this.errorMessageType = errorMessageType;
    }
}
