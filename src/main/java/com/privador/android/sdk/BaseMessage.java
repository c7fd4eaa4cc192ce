/*
 * Parses ACS responses into message objects and validates their common fields. parseResponse
 * chooses by content type: application/jose bodies are decrypted with keys from the transaction
 * context and then parsed, application/json bodies are parsed directly, and anything else fails.
 * fromJson hands the body to MessageDeserializer, which picks ChallengeResponse or ErrorResponse
 * by the messageType value and records the parsed type and JSON tree, and parseResponse then
 * stores the content type. validate reads these transient fields, so it expects a message built by
 * parseResponse.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class of 3DS messages received from the ACS.
 * It is used to parse base JSON fields.
 */
class BaseMessage {

    private static final String CLASS_NAME = BaseMessage.class.getCanonicalName();

    /**
     * Must be three dot-separated groups of one or two digits, such as "2.1.0"; validate checks it
     * through the validation helper against jsonObject.
     */
    @SerializedName("messageVersion")
    @FormatValidation(pattern = "\\d{1,2}\\.\\d{1,2}\\.\\d{1,2}",
            inclusion = FormatValidation.InclusionType.REQUIRED)
    String messageVersion;

    /**
     * Exactly four characters; whether the value names a known type is decided separately through
     * parsedMessageType.
     */
    @FormatValidation(minLength = 4,
            maxLength = 4,
            inclusion = FormatValidation.InclusionType.REQUIRED)
    @SerializedName("messageType")
    String messageType;

    /**
     * Transient fields are skipped by Gson. They are filled after parsing by fromJson,
     * MessageDeserializer and parseResponse.
     */
    transient String rawMessage;

    /**
     * Null when messageType was missing, not a JSON primitive, or not a known value.
     */
    transient MessageType parsedMessageType;

    transient JsonObject jsonObject;

    transient ContentType contentType;

    transient ResponseValidationHelper validationHelper = new ResponseValidationHelper();

    MessageType getMessageType(){
        return parsedMessageType;
    }

    /**
     * Checks run in a fixed order and the first failure is returned: for example messageVersion
     * "2.2.0" passes the format check but fails with MESSAGE_VERSION_NOT_SUPPORTED and parameter
     * "2.1.0", while "2.1" fails earlier with INVALID_FORMAT_OF_ELEMENTS.
     */
    ValidationResult validate(Context context, TransactionContext transactionContext) {
        //format validation
        if (TextUtils.isEmpty(messageType)) {
            return errorResult(Error.MESSAGE_NOT_RECOGNISED, context.getString(R.string.msg_invalid_formatted));
        }
        if (TextUtils.isEmpty(messageVersion)) {
            return errorResult(Error.REQUIRED_ELEMENT_MISSING, "messageVersion");
        }
        if (!validationHelper.isValidFormattedField(getClass(), "messageVersion", jsonObject)) {
            return errorResult(Error.INVALID_FORMAT_OF_ELEMENTS, "messageVersion");
        }
        if (!"2.1.0".equals(messageVersion)) {
            return errorResult(Error.MESSAGE_VERSION_NOT_SUPPORTED, "2.1.0");
        }
        if (!validationHelper.isValidFormattedField(getClass(), "messageType", jsonObject)) {
            return errorResult(Error.INVALID_FORMAT_OF_ELEMENTS, "messageType");
        }

        // messageType is already known to be non-empty here, so a null parsed type means the value
        // matched no known message type.
        if (!TextUtils.isEmpty(messageType) && parsedMessageType == null) {
            return errorResult(Error.MESSAGE_RECEIVED_INVALID, context.getString(R.string.msg_invalid_message_type));
        }
        if (!EnumLookup.isResultMessageType(parsedMessageType)) {
            return errorResult(Error.VALID_MESSAGE_SENT_FROM_INAPPROPRIATE_COMPONENT, context.getString(R.string.msg_invalid_message_for_receiving_component));
        }
        // contentType must be set, as parseResponse does; a CRes that arrived as plain JSON rather
        // than encrypted is rejected as a decryption failure.
        if ("json".equals(contentType.getSubtype()) && parsedMessageType == MessageType.C_RES) {
            return errorResult(Error.DATA_DECRYPTION_FAILURE, context.getString(R.string.msg_can_not_decrypt_cres));
        }
        // Runs last, on the raw body; for encrypted responses that body is the decrypted text
        // stored by fromJson.
        Set<String> duplicates = validationHelper.checkForDuplicates(rawMessage);
        if (duplicates.isEmpty()) {
            return new ValidationResult();
        } else {
            return new ValidationResult(Error.DUPLICATE_DATA_ELEMENT, duplicates);
        }
    }

    /**
     * Wraps the single field name or message text into the parameter set that ValidationResult
     * takes.
     */
    ValidationResult errorResult(Error error, String field) {
        Set<String> params = new HashSet<>();
        params.add(field);
        return new ValidationResult(error, params);
    }

    /**
     * Parse response JSON and creates specific POJO.
     */
    static BaseMessage parseResponse(String response, String contentType, TransactionContext context) throws DecryptionException, InvalidResponseException {
        Logger logger = new Logger(BaseMessage.class);
        ContentType actualContentType = ContentType.parse(contentType);
        BaseMessage message;
        // A contentType that ContentType.parse cannot read yields null and ends in
        // InvalidResponseException.
        if (actualContentType != null && "application".equals(actualContentType.getType()) && "jose".equals(actualContentType.getSubtype())) {
            String decryptedResponse;
            try {
                // Decryption takes the ACS ephemeral public key and the SDK private key from the
                // transaction context. Any failure becomes a DecryptionException.
                decryptedResponse = new CryptoHelper().decryptJwe(response.getBytes(), context.getAcsEphemPubKey().getBytes(),
                        context.getEphemeralKeyPair().getPrivateKey(), PrivaDor2ServiceImpl.sdkIdentifier);

            } catch (Exception e) {
                logger.logErrorWithThrowable("Can not decrypt response from ACS", e);
                throw new DecryptionException(e);
            }
            try {
                // Gson syntax errors, and the no-object case thrown by fromJson, become
                // InvalidResponseException; decryption problems have already become
                // DecryptionException above.
                message = fromJson(decryptedResponse);
            } catch (JsonSyntaxException e) {
                logger.logErrorWithThrowable("Can not parse as JSON response from ACS", e);
                throw new InvalidResponseException(e);
            }
        } else if ((actualContentType != null && "application".equals(actualContentType.getType()) && "json".equals(actualContentType.getSubtype()))) {
            try {
                message = fromJson(response);
            } catch (JsonSyntaxException e) {
                logger.logErrorWithThrowable("Can not parse as JSON response from ACS", e);
                throw new InvalidResponseException(e);
            }
        } else {
            logger.logDebug("Unexpected content type was received in response from ACS: " + contentType);
            throw new InvalidResponseException();
        }
        message.contentType = actualContentType;
        return message;
    }

    private static BaseMessage fromJson(String body) {
        // A new Gson is built per call, registering the custom deserializers so nested
        // ChallengeResponse, ErrorResponse and MessageExtension values also use them.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(BaseMessage.class, new MessageDeserializer())
                .registerTypeAdapter(ChallengeResponse.class, new ChallengeResponse.ChallengeResponseDeserializer())
                .registerTypeAdapter(ErrorResponse.class, new ErrorResponse.ErrorResponseDeserializer())
                .registerTypeAdapter(MessageExtension.class, new MessageExtension.MessageExtensionDeserializer())
                .create();
        BaseMessage message = gson.fromJson(body, BaseMessage.class);
        // An empty body or the JSON literal null holds no message.
        if (message == null) {
            throw new JsonSyntaxException("No JSON object in the response");
        }
        message.rawMessage = body;
        return message;
    }


    /**
     * Dispatches on the messageType value before binding, so the returned object is already the
     * specific subclass.
     */
    static class MessageDeserializer implements JsonDeserializer<BaseMessage> {

        @Override
        public BaseMessage deserialize(JsonElement element, Type typeOfT, JsonDeserializationContext context) {
            BaseMessage message = null;
            // Throws if the top-level JSON is not an object.
            JsonObject jsonObject = element.getAsJsonObject();
            JsonElement typeElement = jsonObject.get("messageType");
            MessageType messageType = null;
            if (typeElement != null && typeElement.isJsonPrimitive()) {
                messageType = EnumLookup.fromValue(MessageType.class, typeElement.getAsString());
                if (messageType == MessageType.C_RES) {
                    // Deserializing as ChallengeResponse goes to its own registered deserializer,
                    // not back to this one.
                    message = context.deserialize(element, new TypeToken<ChallengeResponse>() {
                    }.getType());
                } else if (messageType == MessageType.ERROR) {
                    message = context.deserialize(element, new TypeToken<ErrorResponse>() {
                    }.getType());
                }
            }
            if (message == null) {
                // A plain Gson without these adapters is used for the fallback, because asking the
                // context for BaseMessage would call this deserializer again.
                message = new Gson().fromJson(element.toString(), BaseMessage.class);
            }
            message.parsedMessageType = messageType;
            // Kept so validate can check field formats against the original JSON tree.
            message.jsonObject = jsonObject;
            return message;
        }

    }
}
