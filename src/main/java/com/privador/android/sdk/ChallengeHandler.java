package com.privador.android.sdk;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Issuer or payment-system image of a CRes: {"medium": url, "high": url, "extraHigh": url}. The
 * URL for the screen density is picked, else the nearest one given; none leaves the value null.
 */
final class ChallengeHandler {
    private final Logger logger = new Logger(ChallengeHandler.class);

    private final String value;
    private Bitmap bitmap;
    private boolean loaded;

    private ChallengeHandler(String value) {
        this.value = value;
    }

    static ChallengeHandler fromJson(JsonElement element) {
        int density = Resources.getSystem().getDisplayMetrics().densityDpi;
        String[] keys = density <= DisplayMetrics.DENSITY_MEDIUM ? new String[]{"medium", "high", "extraHigh"}
                : density <= DisplayMetrics.DENSITY_HIGH ? new String[]{"high", "extraHigh", "medium"}
                : new String[]{"extraHigh", "high", "medium"};
        String value = null;
        if (element.isJsonObject()) {
            JsonObject urls = element.getAsJsonObject();
            for (String key : keys) {
                if (value == null && urls.get(key) != null && urls.get(key).isJsonPrimitive()) {
                    value = urls.get(key).getAsString();
                }
            }
        }
        return new ChallengeHandler(value);
    }

    String getValue() {
        return value;
    }

    /**
     * Downloaded once; null when there is no URL or the download failed.
     */
    Bitmap getBitmap() {
        if (!loaded && value != null) {
            loaded = true;
            try {
                bitmap = AsyncRequests.downloadBitmap(value);
            } catch (Exception e) {
                logger.logErrorWithThrowable("Can not download image " + value, e);
            }
        }
        return bitmap;
    }
}
