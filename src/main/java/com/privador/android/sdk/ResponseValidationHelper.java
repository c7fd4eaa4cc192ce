/*
 * Checks the shape of parsed JSON messages against rules declared on their fields.
 * checkForDuplicates streams the raw text to find keys repeated within one object.
 * checkPresenceRequiredElement collects the names of empty required values into a set that
 * accumulates across calls and is read through getInvalidElementsNames.
 * validationReasonsByFormatAnnotation and isValidFormattedField walk every field of a class and
 * its superclasses, testing the matching JSON value's type, pattern and length against its
 * FormatValidation annotation.
 */
package com.privador.android.sdk;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ResponseValidationHelper {
    private Set<String> invalidElementsNames = new HashSet<>();

    /**
     * Registering the adapter for Map<String, Object> makes fromJson run DuplicateKeyAdapter.read,
     * whose set is returned; {"a":1,"a":2} gives {"a"}.
     */
    Set<String> checkForDuplicates(String payload) {
        Type typeOfT = new TypeToken<Map<String, Object>>() {
        }.getType();

        DuplicateKeyAdapter adapter = new DuplicateKeyAdapter();

        Gson gson = new GsonBuilder().registerTypeAdapter(typeOfT, adapter).create();
        gson.fromJson(payload, typeOfT);

        return adapter.duplicateKeys;
    }

    /**
     * Both null and "" count as missing.
     */
    void checkPresenceRequiredElement(String elementName, String element) {
        if(TextUtils.isEmpty(element)) {
            invalidElementsNames.add(elementName);
        }
    }

    Set<String> validationReasonsByFormatAnnotation(Class clazz, JsonObject jsonObject) {
        Set<String> validationReasons = new HashSet<>();
        List<Field> fields = getAllFields(clazz);
        for (Field field : fields) {
            field.setAccessible(true);
            FormatValidation annotation = field.getAnnotation(FormatValidation.class);
            if (annotation != null) {
                // Each annotated field needs @SerializedName, whose value is the JSON key looked
                // up here.
                String elementName = field.getAnnotation(SerializedName.class).value();
                JsonElement element = jsonObject.get(elementName);
                // A present optional or conditional value is always checked, including an explicit
                // JSON null, which fails every type but COMPLEX. A required value is checked only
                // when non-empty, because the presence check reports a missing one.
                if(isValidForCheckOptionalField(annotation, element) ||
                        isValidForCheckRequiredField(annotation, element)) {

                    // No pattern check here, unlike isValidFormattedField. Example: errorCode "12"
                    // has length 2, below the minimum of 3, so "errorCode" is added.
                    if (!isValidFieldType(element, annotation)
                            || !isValidFieldLength(element, annotation)) {
                        validationReasons.add(elementName);
                    }
                }
            }
        }
        return validationReasons;
    }

    /**
     * Checks one element by name. It returns false if a non-required value is JSON null. It
     * returns true if the element is absent or no annotated field has that name. Otherwise type,
     * pattern and length must all pass, checked in that order.
     */
    boolean isValidFormattedField(Class clazz, String elementName, JsonObject jsonObject) {
        List<Field> fields = getAllFields(clazz);
        for (Field field : fields) {
            field.setAccessible(true);
            FormatValidation annotation = field.getAnnotation(FormatValidation.class);
            if (annotation != null) {
                String bodyElementName = field.getAnnotation(SerializedName.class).value();

                if (bodyElementName.equals(elementName)) {
                    if ((annotation.inclusion() == FormatValidation.InclusionType.OPTIONAL || annotation.inclusion() == FormatValidation.InclusionType.CONDITIONAL)
                            && isOptionalFieldBlank(jsonObject, bodyElementName)) {
                        return false;
                    }
                    JsonElement element = jsonObject.get(bodyElementName);
                    if (element != null) {
                        if (!isValidFieldType(element, annotation)) {
                            return false;
                        }
                        if (!isValidRegexp(element, annotation)) {
                            return false;
                        }
                        if (!isValidFieldLength(element, annotation)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    List<Field> getAllFields(Class clazz) {
        return getAllFields(clazz, new ArrayList<Field>());
    }

    /**
     * Superclasses are walked first, so parent fields come before the class's own, for example
     * BaseMessage fields before ErrorResponse fields.
     */
    private List<Field> getAllFields(Class clazz, List<Field> fields) {
        Class superClazz = clazz.getSuperclass();
        if (superClazz != null) {
            getAllFields(superClazz, fields);
        }
        fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
        return fields;
    }

    /**
     * An absent key is not blank; an explicit JsonNull is.
     */
    private boolean isOptionalFieldBlank(JsonObject jsonObject, String fieldName) {
        if (jsonObject.has(fieldName)) {
            return jsonObject.get(fieldName).isJsonNull() || TextUtils.isEmpty(jsonObject.get(fieldName).toString());
        }
        return false;
    }

    private boolean isValidFieldType(JsonElement element, FormatValidation annotation) {
        // UUID values must also be JSON strings before the UUID form is checked.
        if (annotation.fieldType() == ResponseFieldType.STRING || annotation.fieldType() == ResponseFieldType.UUID) {
            return element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() &&
                    (annotation.fieldType() != ResponseFieldType.UUID || isUUID(element.getAsString()));
        } else if (annotation.fieldType() == ResponseFieldType.NUMBER) {
            return element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber();
        } else if (annotation.fieldType() == ResponseFieldType.BOOLEAN) {
            return element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean();
        } else if (annotation.fieldType() == ResponseFieldType.ARRAY) {
            return element.isJsonArray();
        } else if (annotation.fieldType() == ResponseFieldType.OBJECT) {
            return element.isJsonObject();
        } else if (annotation.fieldType() == ResponseFieldType.COMPLEX) {
            // COMPLEX accepts any JSON shape; a fieldType matching none of these branches fails.
            return true;
        }
        return false;
    }

    boolean isValidFieldLength(JsonElement element, FormatValidation annotation) {
        // Non-primitive values are measured by their JSON text, so the array [1] has length 3.
        String value = getFieldValueAsString(element);
        int length;
        // symbols counts UTF-16 chars; any other unit counts the bytes of getBytes() in the
        // platform default charset, where "é" is 1 symbol but 2 bytes in UTF-8.
        if (annotation.units() == FormatValidation.Units.symbols) {
            length = value.length();
        } else {
            length = value.getBytes().length;
        }
        return isValidFieldLength(length, annotation.minLength(), annotation.maxLength());
    }


    /**
     * Both bounds are inclusive: min = max = 36 accepts exactly 36.
     */
    boolean isValidFieldLength(int length, int min, int max) {
        return length >= min && length <= max;
    }

    Set<String> getInvalidElementsNames() {
        return invalidElementsNames;
    }

    private boolean isUUID(String uuid) {
        try {
            UUID u = UUID.fromString(uuid);
            // A round-trip comparison. UUID.fromString accepts "1-1-1-1-1" but prints
            // "00000001-0001-0001-0001-000000000001", and it prints upper-case hex in lower case,
            // so only the canonical lower-case form passes.
            return u.toString().equals(uuid);
        } catch (Exception ignored) {
        }
        return false;
    }

    private boolean isValidForCheckOptionalField(FormatValidation annotation, JsonElement element) {
        return annotation.inclusion() != FormatValidation.InclusionType.REQUIRED && element != null;
    }

    private boolean isValidForCheckRequiredField(FormatValidation annotation, JsonElement element) {
        return annotation.inclusion() == FormatValidation.InclusionType.REQUIRED
                && element != null
                && !TextUtils.isEmpty((element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) ? element.getAsString() : element.toString());
    }

    private boolean isValidRegexp(JsonElement element, FormatValidation annotation) {
        String pattern = annotation.pattern();
        // An empty pattern means no constraint; matches requires the whole string to match, not a
        // substring.
        return pattern.equals("") || getFieldValueAsString(element).matches(pattern);
    }

    private String getFieldValueAsString(JsonElement element) {
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    /**
     * Reads only to record key names and skips values. Nested objects are entered only inside
     * messageExtension, so keys repeated deeper elsewhere are not seen.
     */
    private class DuplicateKeyAdapter extends TypeAdapter<Map<String, Object>> {
        Set<String> duplicateKeys = new HashSet<>();

        @Override
        public void write(JsonWriter writer, Map<String, Object> map) {
            writeMap(writer, map);
        }

        public void writeMap(JsonWriter writer, Map<String, Object> map) {
        }

        public Map<String, Object> read(JsonReader reader) throws IOException {
            Map<String, Object> map = new HashMap<>();

            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                recordKey(map, key);
                // Each extension object gets its own map, so a key repeated within one object is
                // reported but the same key in two separate objects is not. Nested duplicates join
                // the same set as top-level ones.
                if (key.equals("messageExtension")) {
                    try {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            Map<String, Object> nestedMap = new HashMap<>();
                            reader.beginObject();
                            while (reader.hasNext()) {
                                recordKey(nestedMap, reader.nextName());
                                reader.skipValue();
                            }
                            reader.endObject();
                        }
                        reader.endArray();
                    } catch (IllegalStateException e) {
                        // Value is not an array of objects, skip it
                        reader.skipValue();
                    }
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return map;
        }

        private void recordKey(Map<String, Object> map, String key) {
            if (map.containsKey(key)) {
                duplicateKeys.add(key);
            }
            // The value is a placeholder; the map only records which keys were seen.
            map.put(key, "");
        }
    }
}
