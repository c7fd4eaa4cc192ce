/*
 * Models one message-extension entry of a JSON message. The Gson deserializer copies a field only
 * when the JSON holds the expected kind of value, so a missing or wrongly typed field stays null
 * instead of failing deserialization. isInvalid then reports those gaps. The @FormatValidation
 * annotations declare length and type limits that are not enforced in this class.
 */
package com.privador.android.sdk;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

final class MessageExtension {

    @SerializedName("name")
    @FormatValidation(minLength = 1, maxLength = 64)
    private String name;

    @SerializedName("id")
    @FormatValidation(minLength = 1, maxLength = 64)
    private String id;

    @SerializedName("criticalityIndicator")
    @FormatValidation(minLength = 4, maxLength = 5, fieldType = ResponseFieldType.BOOLEAN)
    private Boolean criticalityIndicator;

    @SerializedName("data")
    @FormatValidation(minLength = 1, maxLength = 8059, fieldType = ResponseFieldType.OBJECT)
    private Map<String, Object> data;


    /**
     * True when any required field is absent; an empty name, id or data map also counts, while
     * criticalityIndicator false is valid.
     */
    boolean isInvalid() {
        return TextUtils.isEmpty(name)
                || TextUtils.isEmpty(id)
                || criticalityIndicator == null
                || data == null
                || data.isEmpty();
    }

    String getId() {
        return id;
    }

    String getName() {
        return name;
    }

    Boolean getCriticalityIndicator() {
        return criticalityIndicator;
    }

    static class MessageExtensionDeserializer implements JsonDeserializer<MessageExtension> {

        @Override
        public MessageExtension deserialize(final JsonElement element, final Type type, final JsonDeserializationContext context) {

            final MessageExtension messageExtension = new MessageExtension();

            // Gson's getAsJsonObject throws IllegalStateException when the element is not a JSON
            // object, so a non-object entry fails here.
            final JsonObject jsonObject = element.getAsJsonObject();

            final JsonElement name = jsonObject.get("name");
            // Only JSON strings are taken, so "name": 5 leaves name null.
            if (name != null && name.isJsonPrimitive() && name.getAsJsonPrimitive().isString()) {
                messageExtension.name = name.getAsString();
            }

            final JsonElement id = jsonObject.get("id");
            if (id != null && id.isJsonPrimitive() && id.getAsJsonPrimitive().isString()) {
                messageExtension.id = id.getAsString();
            }

            final JsonElement criticalityIndicator = jsonObject.get("criticalityIndicator");
            // Only real JSON booleans are accepted; the string "true" leaves the indicator null.
            if (criticalityIndicator != null && criticalityIndicator.isJsonPrimitive() && criticalityIndicator.getAsJsonPrimitive().isBoolean()) {
                messageExtension.criticalityIndicator = criticalityIndicator.getAsBoolean();
            }

            final JsonElement dataElement = jsonObject.get("data");
            if (dataElement != null && dataElement.isJsonObject()) {
                // Gson's default mapping for Object values yields nested maps, lists, strings,
                // booleans and doubles.
                messageExtension.data = context.deserialize(dataElement, new TypeToken<Map<String, Object>>() {
                }.getType());
            }

            return messageExtension;
        }
    }
}
