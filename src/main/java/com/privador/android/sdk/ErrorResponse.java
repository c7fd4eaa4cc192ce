/*
 * Parses and checks a received error message. The nested deserializer fills the JSON fields and
 * resolves errorMessageType and errorComponent into enum constants. validate then runs the
 * inherited checks, required-presence checks, annotation-driven format checks plus the enum
 * lookups, and finally matches every present transaction ID against the current transaction. It
 * returns at the first stage that fails. The validationHelper and jsonObject it uses are inherited
 * from BaseMessage.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

final class ErrorResponse extends BaseMessage {
    /**
     * Each FormatValidation gives the allowed length and inclusion of the JSON value. For example,
     * errorCode must be exactly 3 long, so "12" or "1234" fail format validation.
     */
    @SerializedName("errorCode")
    @FormatValidation(minLength = 3, maxLength = 3,
            inclusion = FormatValidation.InclusionType.REQUIRED)
    String errorCode;
    @SerializedName("errorComponent")
    @FormatValidation(minLength = 1, maxLength = 1,
            inclusion = FormatValidation.InclusionType.REQUIRED)
    String errorComponent;
    /**
     * Filled only by ErrorResponseDeserializer. It stays null when the JSON value is missing, is
     * not a primitive, or matches no ErrorComponent value.
     */
    transient ErrorComponent errorComponentType;
    @SerializedName("errorDescription")
    @FormatValidation(minLength = 1, maxLength = 2048,
            inclusion = FormatValidation.InclusionType.REQUIRED)
    String errorDescription;
    @SerializedName("errorDetail")
    @FormatValidation(minLength = 1, maxLength = 2048,
            inclusion = FormatValidation.InclusionType.REQUIRED)
    String errorDetail;
    @SerializedName("errorMessageType")
    @FormatValidation(minLength = 4, maxLength = 4,
            inclusion = FormatValidation.InclusionType.CONDITIONAL)
    String errorMessageType;
    /**
     * Filled the same way from errorMessageType against MessageType.
     */
    transient MessageType parsedErrorMessageType;

    /**
     * The three IDs are conditional: their format is checked only when present. 36 is the length
     * of canonical UUID text such as 123e4567-e89b-12d3-a456-426614174000.
     */
    @SerializedName("threeDSServerTransID")
    @FormatValidation(minLength = 36, maxLength = 36,
            inclusion = FormatValidation.InclusionType.CONDITIONAL,
            fieldType = ResponseFieldType.UUID)
    String threeDsServerTransactionId;

    @SerializedName("acsTransID")
    @FormatValidation(minLength = 36, maxLength = 36,
            inclusion = FormatValidation.InclusionType.CONDITIONAL,
            fieldType = ResponseFieldType.UUID)
    String acsTransactionId;
    @SerializedName("sdkTransID")
    @FormatValidation(minLength = 36, maxLength = 36,
            inclusion = FormatValidation.InclusionType.CONDITIONAL,
            fieldType = ResponseFieldType.UUID)
    String sdkTransactionId;

    @Override
    ValidationResult validate(final Context context, final TransactionContext transactionContext) {
        // Stops at the parent's result, so field checks run only on a message that passed the
        // shared checks.
        ValidationResult result = super.validate(context, transactionContext);

        if (!result.isSuccess()) {
            return result;
        }

        return validateFields(context, transactionContext);
    }

    private ValidationResult validateFields(final Context context, final TransactionContext transactionContext) {
        // Each empty or missing field adds its name to the helper's set, so one result lists all
        // missing required fields, for example both errorCode and errorDetail.
        validationHelper.checkPresenceRequiredElement("errorCode", errorCode);
        validationHelper.checkPresenceRequiredElement("errorDescription", errorDescription);
        validationHelper.checkPresenceRequiredElement("errorDetail", errorDetail);
        validationHelper.checkPresenceRequiredElement("errorComponent", errorComponent);

        final Set<String> invalidElementsNames = validationHelper.getInvalidElementsNames();
        if (!invalidElementsNames.isEmpty()) {
            return new ValidationResult(Error.REQUIRED_ELEMENT_MISSING, invalidElementsNames);
        }

        // Format checks run only after every required field is present.
        ValidationResult validationResult = validateFormat();
        if (!validationResult.isSuccess()) {
            return validationResult;
        }

        boolean transactionIdNotRecognized = false;

        // Each transaction ID that is present must match the one of the current transaction
        if (!TextUtils.isEmpty(sdkTransactionId)
                && !transactionContext.getSdkTransactionId().equals(sdkTransactionId)) {
            transactionIdNotRecognized = true;
        }

        // Once one mismatch is found, the flag short-circuits the later comparisons.
        if (!transactionIdNotRecognized
                && !TextUtils.isEmpty(threeDsServerTransactionId)
                && !transactionContext.getChallengeParameters().get3DSServerTransactionID().equals(threeDsServerTransactionId)) {
            transactionIdNotRecognized = true;
        }

        if (!transactionIdNotRecognized
                && !TextUtils.isEmpty(acsTransactionId)
                && !transactionContext.getChallengeParameters().getAcsTransactionID().equals(acsTransactionId)) {
            transactionIdNotRecognized = true;
        }

        // Example: an sdkTransID that matches but an acsTransID that differs leads here with
        // TRANSACTION_ID_NOT_RECOGNIZED.
        if (transactionIdNotRecognized) {
            return errorResult(Error.TRANSACTION_ID_NOT_RECOGNIZED,
                    context.getString(R.string.msg_invalid_transaction_id));
        }

        return new ValidationResult();
    }

    private ValidationResult validateFormat() {
        // Copied into a new set so the enum failures below can be added without touching the set
        // the helper returned.
        Set<String> invalidFields = new HashSet<>(validationHelper.validationReasonsByFormatAnnotation(getClass(), jsonObject));

        // A raw value that is present but maps to no enum constant counts as a format error, even
        // when its length passes.
        if (errorComponent != null && errorComponentType == null) {
            invalidFields.add("errorComponent");
        }

        if (errorMessageType != null && parsedErrorMessageType == null) {
            invalidFields.add("errorMessageType");
        }

        if (invalidFields.isEmpty()) {
            return new ValidationResult();
        } else {
            return new ValidationResult(Error.INVALID_FORMAT_OF_ELEMENTS, invalidFields);
        }
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    static class ErrorResponseDeserializer implements JsonDeserializer<ErrorResponse> {
        @Override
        public ErrorResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

            // A Gson without this deserializer registered, so the plain field mapping does not
            // call back into it. That mapping skips the transient enum fields, which are filled
            // below.
            final Gson gson = new Gson();
            final ErrorResponse instance = gson.fromJson(json.toString(), ErrorResponse.class);
            final JsonObject jsonObject = json.getAsJsonObject();
            JsonElement jsonElement = jsonObject.get("errorMessageType");
            // An absent, null or non-primitive value leaves the enum field null, and
            // validateFormat then judges it by the raw string.
            if (jsonElement != null && jsonElement.isJsonPrimitive()) {
                instance.parsedErrorMessageType = EnumLookup.fromValue(MessageType.class, jsonElement.getAsString());
            }

            jsonElement = jsonObject.get("errorComponent");
            if (jsonElement != null && jsonElement.isJsonPrimitive()) {
                instance.errorComponentType = EnumLookup.fromValue(ErrorComponent.class, jsonElement.getAsString());
            }

            return instance;
        }
    }
}
