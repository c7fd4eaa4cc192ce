/*
 * Holds one challenge response message, built from JSON by the nested deserializer and then
 * checked against the running transaction. The deserializer copies every field that has a
 * SerializedName annotation as text. It then derives the typed companions from that text: the
 * counter number, the status, completion and UI-type enums, the select-option map, the image
 * handlers, the extension list and the Base64-decoded HTML. validate runs the base-class check and
 * then validateElements, which checks in a fixed order: the counter is present, required elements
 * are present, formats are valid, transaction IDs match, and no extension is critical. The format
 * checks read the derived fields, so a code the deserializer could not convert is reported as
 * invalid rather than missing.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ChallengeResponse extends BaseMessage {

    private static final String TAG = ChallengeResponse.class.getSimpleName();

    @SerializedName("threeDSServerTransID")
    @FormatValidation(maxLength = 36, minLength = 36, inclusion = FormatValidation.InclusionType.REQUIRED, fieldType = ResponseFieldType.UUID)
    String threeDSServerTransId;

    @SerializedName("sdkTransID")
    @FormatValidation(maxLength = 36, minLength = 36, inclusion = FormatValidation.InclusionType.REQUIRED, fieldType = ResponseFieldType.UUID)
    String sdkTransactionId;

    @SerializedName("acsTransID")
    @FormatValidation(maxLength = 36, minLength = 36, inclusion = FormatValidation.InclusionType.REQUIRED, fieldType = ResponseFieldType.UUID)
    String acsTransactionId;

    /**
     * Raw three-character counter text; acsCounter is its Integer parse, left null when the text
     * is absent or not a number, for example "007" gives 7 and "0a7" gives null.
     */
    @SerializedName("acsCounterAtoS")
    @FormatValidation(maxLength = 3, minLength = 3, inclusion = FormatValidation.InclusionType.REQUIRED)
    String acsCounterAtoSText;
    Integer acsCounter;

    @SerializedName("transStatus")
    @FormatValidation(maxLength = 1, minLength = 1, inclusion = FormatValidation.InclusionType.CONDITIONAL)
    String transStatusCode;
    /**
     * Looked up from transStatusCode during deserialization; validateFormat reports transStatus
     * when the code is present but this stays null or is not an authentication status.
     */
    transient TransactionStatus transactionStatus;

    @SerializedName("acsUiType")
    @FormatValidation(maxLength = 2, minLength = 2, inclusion = FormatValidation.InclusionType.REQUIRED)
    String acsUiTypeCode;
    /**
     * Looked up from acsUiTypeCode; validateElements picks which display elements are required
     * from this value, so a null here changes which presence checks run.
     */
    transient UIType uiType;

    @SerializedName("challengeInfoHeader")
    @FormatValidation(minLength = 1, maxLength = 45)
    String challengeInfoHeader;

    @SerializedName("resendInformationLabel")
    @FormatValidation(minLength = 1, maxLength = 45, inclusion = FormatValidation.InclusionType.CONDITIONAL)
    String resendInformationLabel;

    @SerializedName("submitAuthenticationLabel")
    @FormatValidation(minLength = 1, maxLength = 45, inclusion = FormatValidation.InclusionType.CONDITIONAL)
    String submitAuthenticationLabel;

    @SerializedName("challengeInfoText")
    @FormatValidation(minLength = 1, maxLength = 350)
    String challengeInfoText;

    @SerializedName("challengeAddInfo")
    @FormatValidation(minLength = 1, maxLength = 256)
    String challengeAddInfo;

    @SerializedName("challengeInfoLabel")
    @FormatValidation(minLength = 1, maxLength = 45)
    String challengeInfoLabel;

    @SerializedName("whyInfoLabel")
    @FormatValidation(minLength = 1, maxLength = 45)
    String whyInfoLabel;

    @SerializedName("whyInfoText")
    @FormatValidation(minLength = 1, maxLength = 256)
    String whyInfoText;

    @SerializedName("expandInfoLabel")
    @FormatValidation(minLength = 1, maxLength = 45)
    String expandInfoLabel;

    @SerializedName("expandInfoText")
    @FormatValidation(minLength = 1, maxLength = 256)
    String expandInfoText;

    @SerializedName("oobContinueLabel")
    @FormatValidation(minLength = 1, maxLength = 45, inclusion = FormatValidation.InclusionType.CONDITIONAL)
    String oobContinueLabel;

    @SerializedName("acsHTML")
    @FormatValidation(minLength = 1, maxLength = 102400, units = FormatValidation.Units.bytes, inclusion = FormatValidation.InclusionType.CONDITIONAL)
    String acsHtml;
    /**
     * Base64-decoded acsHtml, null when acsHtml is absent or decoding threw; validateFormat treats
     * a present acsHtml with a null decode as an invalid acsHTML.
     */
    String acsHtmlDecoded;

    @SerializedName("acsHTMLRefresh")
    @FormatValidation(minLength = 1, maxLength = 102400, units = FormatValidation.Units.bytes)
    String acsHtmlRefresh;
    String acsHtmlRefreshDecoded;

    @SerializedName("challengeSelectInfo")
    @FormatValidation(fieldType = ResponseFieldType.ARRAY)
    String challengeSelectInfo;
    /**
     * Insertion-ordered so options keep the order of the JSON array; the raw challengeSelectInfo
     * string above holds the array's JSON text, which the format annotation checks.
     */
    transient LinkedHashMap<String, String> challengeSelectOptions;

    @SerializedName("issuerImage")
    @FormatValidation(minLength = 1, maxLength = 2048, fieldType = ResponseFieldType.COMPLEX, inclusion = FormatValidation.InclusionType.CONDITIONAL)
    String issuerImage;
    /**
     * Built by ChallengeHandler.fromJson from the raw issuerImage element; a handler whose
     * getValue is null makes issuerImage invalid in validateFormat.
     */
    transient ChallengeHandler issuerImageData;

    @SerializedName("psImage")
    @FormatValidation(minLength = 1, maxLength = 2048, fieldType = ResponseFieldType.COMPLEX, inclusion = FormatValidation.InclusionType.CONDITIONAL)
    String psImage;
    transient ChallengeHandler psImageData;

    @SerializedName("challengeCompletionInd")
    @FormatValidation(minLength = 1, maxLength = 1, inclusion = FormatValidation.InclusionType.REQUIRED)
    String challengeCompletionIndicatorCode;
    ChallengeCompletionIndicator completionIndicator;

    @SerializedName("challengeInfoTextIndicator")
    @FormatValidation(minLength = 1, maxLength = 1)
    String challengeInfoTextIndicatorCode;
    ChallengeInfoTextIndicator challengeInfoTextIndicator;

    /**
     * Null unless the JSON carried a messageExtension array; each non-null list drives both the
     * format checks and the criticality check.
     */
    transient List<MessageExtension> messageExtensions;

    @Override
    ValidationResult validate(Context context, TransactionContext transactionContext) {
        ValidationResult result = super.validate(context, transactionContext);
        if (!result.isSuccess()) {
            return result;
        }
        return validateElements(context, transactionContext);
    }

    /**
     * Checks run in a set order and each stage returns on failure: an empty counter gives
     * DATA_DECRYPTION_FAILURE, then missing elements, then formats, then ID mismatch, then
     * critical extensions. Missing element names are gathered in validationHelper and reported
     * together, so a not-completed SINGLE_SELECT response lacking both challengeInfoLabel and
     * challengeSelectInfo returns REQUIRED_ELEMENT_MISSING naming both.
     */
    private ValidationResult validateElements(Context context, TransactionContext transactionContext) {
        if (TextUtils.isEmpty(acsCounterAtoSText)) {
            return errorResult(Error.DATA_DECRYPTION_FAILURE, "acsCounterAtoS");
        }

        validationHelper.checkPresenceRequiredElement("sdkTransID", sdkTransactionId);
        validationHelper.checkPresenceRequiredElement("threeDSServerTransID", threeDSServerTransId);
        validationHelper.checkPresenceRequiredElement("acsTransID", acsTransactionId);
        validationHelper.checkPresenceRequiredElement("challengeCompletionInd", challengeCompletionIndicatorCode);
        // When the completion code matches no indicator, completionIndicator is null and neither
        // conditional block runs; validateFormat later flags challengeCompletionInd instead.
        if (completionIndicator == ChallengeCompletionIndicator.COMPLETED) {
            validationHelper.checkPresenceRequiredElement("transStatus", transStatusCode);
        }
        if (completionIndicator == ChallengeCompletionIndicator.NOT_COMPLETED) {
            validationHelper.checkPresenceRequiredElement("acsUiType", acsUiTypeCode);
            // A null UI type also passes this test, so an unrecognised acsUiType still requires
            // the header and info text, while the type-specific checks below are all skipped.
            if (getUiType() != UIType.HTML) {
                validationHelper.checkPresenceRequiredElement("challengeInfoHeader", challengeInfoHeader);
                validationHelper.checkPresenceRequiredElement("challengeInfoText", challengeInfoText);
            }
            if (getUiType() == UIType.TEXT || getUiType() == UIType.SINGLE_SELECT || getUiType() == UIType.MULTI_SELECT) {
                validationHelper.checkPresenceRequiredElement("challengeInfoLabel", challengeInfoLabel);
                validationHelper.checkPresenceRequiredElement("submitAuthenticationLabel", submitAuthenticationLabel);
            }
            if (getUiType() == UIType.SINGLE_SELECT || getUiType() == UIType.MULTI_SELECT) {
                validationHelper.checkPresenceRequiredElement("challengeSelectInfo", challengeSelectInfo);
            }
            if (getUiType() == UIType.OOB) {
                validationHelper.checkPresenceRequiredElement("oobContinueLabel", oobContinueLabel);
            }
            if (getUiType() == UIType.HTML) {
                validationHelper.checkPresenceRequiredElement("acsHTML", acsHtml);
            }
        }

        Set<String> missed = validationHelper.getInvalidElementsNames();
        if (!missed.isEmpty()) {
            return new ValidationResult(Error.REQUIRED_ELEMENT_MISSING, missed);
        }

        // Format checks come after presence, so a message missing a required element is never
        // reported for format errors in the same pass.
        ValidationResult result = validateFormat(transactionContext);
        if (!result.isSuccess()) {
            return result;
        }
        // Each ID is compared only when non-empty; any non-empty ID that differs from the SDK
        // transaction ID or from the challenge parameters fails with TRANSACTION_ID_NOT_RECOGNIZED
        // and the localized message.
        if (!(TextUtils.isEmpty(sdkTransactionId) || transactionContext.getSdkTransactionId().equals(sdkTransactionId))
                || !(TextUtils.isEmpty(threeDSServerTransId) || transactionContext.getChallengeParameters().get3DSServerTransactionID().equals(threeDSServerTransId))
                || !(TextUtils.isEmpty(acsTransactionId) || transactionContext.getChallengeParameters().getAcsTransactionID().equals(acsTransactionId))) {
            return errorResult(Error.TRANSACTION_ID_NOT_RECOGNIZED, context.getString(R.string.msg_invalid_transaction_id));
        }

        // Every extension flagged critical is treated as unrecognised, so a single critical
        // extension fails the message with its name.
        if (messageExtensions != null) {
            Set<String> unrecognizedExtensionNames = collectUnrecognizedExtensionNames(messageExtensions);
            if (!unrecognizedExtensionNames.isEmpty()) {
                return new ValidationResult(Error.CRITICAL_MESSAGE_EXTENSION_NOT_RECOGNISED, unrecognizedExtensionNames);
            }
        }

        return new ValidationResult();
    }

    /**
     * Starts from the annotation-driven reasons (lengths, inclusion, field types) on the raw JSON,
     * then adds each element whose raw code is present but whose derived value could not be built;
     * the set keeps each name once even when several checks add it.
     */
    private ValidationResult validateFormat(TransactionContext transactionContext) {
        Set<String> invalids = new HashSet<>(validationHelper.validationReasonsByFormatAnnotation(getClass(), jsonObject));

        if (acsCounterAtoSText != null && acsCounter == null) {
            invalids.add("acsCounterAtoS");
        }
        if (transStatusCode != null && (transactionStatus == null || !EnumLookup.isAuthenticationStatus(transactionStatus))) {
            invalids.add("transStatus");
        }
        if (acsUiTypeCode != null && getUiType() == null) {
            invalids.add("acsUiType");
        }
        if (challengeSelectInfo != null && (challengeSelectOptions == null || challengeSelectOptions.isEmpty())) {
            invalids.add("challengeSelectInfo");
        }
        if (challengeCompletionIndicatorCode != null && completionIndicator == null) {
            invalids.add("challengeCompletionInd");
        }
        if (issuerImage != null && (issuerImageData == null || issuerImageData.getValue() == null)) {
            invalids.add("issuerImage");
        }
        if (psImage != null && (psImageData == null || psImageData.getValue() == null)) {
            invalids.add("psImage");
        }
        if (challengeInfoTextIndicatorCode != null && challengeInfoTextIndicator == null) {
            invalids.add("challengeInfoTextIndicator");
        }
        if (acsHtml != null && acsHtmlDecoded == null) {
            invalids.add("acsHTML");
        }
        if (acsHtmlRefresh != null && acsHtmlRefreshDecoded == null) {
            invalids.add("acsHTMLRefresh");
        }

        // Every option needs a non-empty key and value, and the combined length of key plus value
        // is checked against the bounds 1 and 45 by isValidFieldLength; for key "01" and value
        // "Mobile ending 1234" the length checked is 20.
        if (challengeSelectOptions != null) {
            for (Map.Entry<String, String> entry : challengeSelectOptions.entrySet()) {
                String keyAndValue = entry.getKey() + entry.getValue();
                if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) {
                    invalids.add("challengeSelectInfo");
                } else if (!validationHelper.isValidFieldLength(keyAndValue.length(), 1, 45)) {
                    invalids.add("challengeSelectInfo");
                }
            }
        }

        if (messageExtensions != null) {
            // Extensions are checked twice: each raw JSON object against the format annotations on
            // MessageExtension, then each deserialized object through isInvalid.
            JsonArray array = jsonObject.get("messageExtension").getAsJsonArray();
            for (JsonElement obj : array) {
                Set<String> extensionInvalids = validationHelper.validationReasonsByFormatAnnotation(MessageExtension.class, obj.getAsJsonObject());
                if (!extensionInvalids.isEmpty()) {
                    invalids.add("messageExtension");
                }
            }
            for (MessageExtension extension : messageExtensions) {
                if (extension.isInvalid()) {
                    invalids.add("messageExtension");
                }
            }
        }
        // A list of more than ten extensions is invalid even if each one is well formed, so eleven
        // entries report messageExtension.
        if (messageExtensions != null && messageExtensions.size() > 10) {
            invalids.add("messageExtension");
        }

        if (invalids.isEmpty()) {
            return new ValidationResult();
        } else {
            return new ValidationResult(Error.INVALID_FORMAT_OF_ELEMENTS, invalids);
        }
    }

    @NonNull
    private Set<String> collectUnrecognizedExtensionNames(List<MessageExtension> messageExtensions) {
        Set<String> unrecognizedExtensionName = new HashSet<>();
        for (MessageExtension extension : messageExtensions) {
            if (extension.getCriticalityIndicator()) {
                unrecognizedExtensionName.add(extension.getName());
            }
        }
        return unrecognizedExtensionName;
    }

    TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    public UIType getUiType() {
        return uiType;
    }

    Integer getAcsCounter() {
        return acsCounter;
    }

    String getChallengeInfoHeader() {
        return challengeInfoHeader;
    }

    String getResendInformationLabel() {
        return resendInformationLabel;
    }

    String getSubmitAuthenticationLabel() {
        return submitAuthenticationLabel;
    }

    /**
     * This getter and the ones through getExpandInfoText return an empty string for an absent
     * value, while the header, resend, submit and OOB label getters return null as stored.
     */
    String getChallengeInfoText() {
        return challengeInfoText != null ? challengeInfoText : "";
    }

    String getChallengeAddInfo() {
        return challengeAddInfo != null ? challengeAddInfo : "";
    }

    String getChallengeInfoLabel() {
        return challengeInfoLabel != null ? challengeInfoLabel : "";
    }

    String getWhyInfoLabel() {
        return whyInfoLabel != null ? whyInfoLabel : "";
    }

    String getWhyInfoText() {
        return whyInfoText != null ? whyInfoText : "";
    }

    String getExpandInfoLabel() {
        return expandInfoLabel != null ? expandInfoLabel : "";
    }

    String getExpandInfoText() {
        return expandInfoText != null ? expandInfoText : "";
    }

    String getOobContinueLabel() {
        return oobContinueLabel;
    }

    /**
     * Null when acsHTML was absent or could not be Base64-decoded.
     */
    String getDecodedAcsHtml() {
        return acsHtmlDecoded;
    }

    public String getDecodedAcsHtmlRefresh() {
        return acsHtmlRefreshDecoded;
    }

    Map<String, String> getChallengeSelectOptions() {
        return challengeSelectOptions;
    }

    ChallengeHandler getIssuerImageData() {
        return issuerImageData;
    }

    ChallengeHandler getPsImageData() {
        return psImageData;
    }

    ChallengeCompletionIndicator getChallengeCompletionIndicator() {
        return completionIndicator;
    }

    /**
     * Registered as a Gson deserializer; the copy loop fills only the raw text fields, and the
     * steps after it derive every typed field from that text or from the JSON directly.
     */
    static class ChallengeResponseDeserializer implements JsonDeserializer<ChallengeResponse> {
        private final Logger logger = new Logger(ChallengeResponseDeserializer.class);

        public ChallengeResponse parseResponse(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            ChallengeResponse response = new ChallengeResponse();
            JsonObject jsonObject = json.getAsJsonObject();
            // Copy every @SerializedName field straight from the JSON; non-primitive values keep their JSON text
            for (Field field : response.validationHelper.getAllFields(ChallengeResponse.class)) {
                field.setAccessible(true);
                SerializedName serializedName = field.getAnnotation(SerializedName.class);
                if (serializedName == null) continue;
                try {
                    JsonElement fieldContainer = jsonObject.get(serializedName.value());
                    // An explicit JSON null counts as absent.
                    if (fieldContainer == null || fieldContainer.isJsonNull()) {
                        continue;
                    }
                    // An object or array stored in a String field keeps its JSON text, so
                    // challengeSelectInfo, issuerImage and psImage hold serialized JSON; any
                    // annotated field that is not a String is read as an int.
                    if (field.getType().isAssignableFrom(String.class)) {
                        if (fieldContainer.isJsonPrimitive()) {
                            field.set(response, fieldContainer.getAsString());
                        } else {
                            field.set(response, fieldContainer.toString());
                        }
                    } else {
                        field.set(response, fieldContainer.getAsInt());
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("That is impossible situation", e);
                }
            }

            try {
                // Integer.valueOf throws NumberFormatException for null as well as for non-numeric
                // text, so both cases leave acsCounter null for validateFormat to flag.
                response.acsCounter = Integer.valueOf(response.acsCounterAtoSText);
            } catch (NumberFormatException ignored) {
            }

            response.transactionStatus = EnumLookup.fromValue(TransactionStatus.class, response.transStatusCode);
            response.completionIndicator = EnumLookup.fromValue(ChallengeCompletionIndicator.class, response.challengeCompletionIndicatorCode);

            response.uiType = EnumLookup.fromValue(UIType.class, response.acsUiTypeCode);
            // Each array entry must be a non-empty object; only its first key/value pair is used,
            // and a non-primitive value is dropped. For example [{"1":"SMS"},{"2":"Email"}] gives
            // {1=SMS, 2=Email}, and a repeated key overwrites the earlier value but keeps its
            // first position.
            JsonElement challengeSelectInfo = jsonObject.get("challengeSelectInfo");
            if (challengeSelectInfo != null && challengeSelectInfo.isJsonArray()) {
                response.challengeSelectOptions = new LinkedHashMap<>();
                for (JsonElement jsonElement : challengeSelectInfo.getAsJsonArray()) {
                    // An empty object gives no pair and is skipped like a non-object entry.
                    if (jsonElement != null && jsonElement.isJsonObject() && jsonElement.getAsJsonObject().size() > 0) {
                        Map.Entry<String, JsonElement> entry = jsonElement.getAsJsonObject().entrySet().iterator().next();
                        if (entry.getValue().isJsonPrimitive()) {
                            response.challengeSelectOptions.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            }

            // Runs whenever the key exists, even with a JSON null value, in which case the code
            // passed on is null.
            if (jsonObject.get("challengeInfoTextIndicator") != null) {
                response.challengeInfoTextIndicator = EnumLookup.fromValue(ChallengeInfoTextIndicator.class, response.challengeInfoTextIndicatorCode);
            }

            JsonElement issuerImageElement = jsonObject.get("issuerImage");
            if (issuerImageElement != null) {
                // The element is passed on as is, so a JSON null here still produces a handler,
                // and validateFormat only checks it when the raw issuerImage text was set.
                response.issuerImageData = ChallengeHandler.fromJson(issuerImageElement);
            }

            JsonElement psImageElement = jsonObject.get("psImage");
            if (psImageElement != null) {
                response.psImageData = ChallengeHandler.fromJson(psImageElement);
            }

            JsonElement messageExtension = jsonObject.get("messageExtension");
            if (messageExtension != null && messageExtension.isJsonArray()) {
                // Delegates to the Gson context, so MessageExtension uses whatever adapter that
                // context has for it.
                response.messageExtensions = context.deserialize(messageExtension, new TypeToken<List<MessageExtension>>() {
                }.getType());
            }

            if (response.acsHtml != null) {
                try {
                    // A decoding failure is logged and swallowed, leaving acsHtmlDecoded null so
                    // that validation later reports acsHTML as invalid instead of deserialization
                    // failing.
                    response.acsHtmlDecoded = Base64Utils.decodeBase64(response.acsHtml);
                } catch (Exception e) {
                    logger.error("Can't make de-base64 for acsHtml", e);
                }
            }

            if (response.acsHtmlRefresh != null) {
                try {
                    response.acsHtmlRefreshDecoded = Base64Utils.decodeBase64(response.acsHtmlRefresh);
                } catch (Exception e) {
                    logger.error("Can't make de-base64 for acsHtmlRefresh", e);
                }
            }

            return response;
        }

        @Override
        public ChallengeResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return parseResponse(json, typeOfT, context);
        }
    }
}
