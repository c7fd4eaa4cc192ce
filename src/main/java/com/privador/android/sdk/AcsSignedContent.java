/*
 * Turns the signed-content JSON string into three string values and rejects the payload when any
 * of them is missing. parse maps the JSON into a raw Map with Gson, and the constructor pulls the
 * two key objects and the URL out of that map. The values are then logged, and validate runs last,
 * so a bad payload throws before any caller sees the instance.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Map;

final class AcsSignedContent {
    private static final String TAG = AcsSignedContent.class.getSimpleName();
    private static final Gson GSON = new Gson();
    private final String acsEphemPubKey;
    private final String sdkEphemPubKey;
    private final String acsUrl;

    private AcsSignedContent(
            final Map payload
    ) {
        // Gson delivers the key entries as nested Maps, and they are written back to compact JSON
        // text. An empty object {} becomes "{}" and so passes validation, while a value that is
        // not an object fails the cast.
        acsEphemPubKey = toJson((Map) payload.get("acsEphemPubKey"));
        sdkEphemPubKey = toJson((Map) payload.get("sdkEphemPubKey"));
        acsUrl = (String) payload.get("acsURL");
    }

    static AcsSignedContent parse(final Context context, final String acsSignedContent) {
        final Logger logger = new Logger(AcsSignedContent.class);
        final Map payloadMap = GSON.fromJson(acsSignedContent, Map.class);
        final AcsSignedContent instance = new AcsSignedContent(payloadMap);

        logger.logDebug("AcsSignedContent#acsEphemPubKey: " + instance.getAcsEphemPubKey());
        logger.logDebug("AcsSignedContent#sdkEphemPubKey: " + instance.getSdkEphemPubKey());
        logger.logDebug("AcsSignedContent#acsUrl: " + instance.getAcsUrl());
        instance.validate(context);

        return instance;
    }

    /**
     * Checks run in field order, so only the first empty value is named: a payload lacking both
     * keys reports "acsEphemPubKey".
     */
    private void validate(final Context context) {
        if (TextUtils.isEmpty(acsEphemPubKey)) {
            throw new RuntimeException(context.getString(R.string.invlid_payload_parameter, "acsEphemPubKey"));
        }
        if (TextUtils.isEmpty(sdkEphemPubKey)) {
            throw new RuntimeException(context.getString(R.string.invlid_payload_parameter, "sdkEphemPubKey"));
        }
        if (TextUtils.isEmpty(acsUrl)) {
            throw new RuntimeException(context.getString(R.string.invlid_payload_parameter, "acsURL"));
        }
    }

    private String toJson(final Map map) {
        // A missing entry stays null, not the text "null".
        return map == null ? null : GSON.toJson(map);
    }

    String getAcsEphemPubKey() {
        return acsEphemPubKey;
    }

    String getSdkEphemPubKey() {
        return sdkEphemPubKey;
    }

    String getAcsUrl() {
        return acsUrl;
    }
}
