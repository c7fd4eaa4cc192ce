/*
 * Returns a random UUID per installed app version and keeps it in private SharedPreferences under
 * a key made from the version code. The first call for a version creates and stores the ID, and
 * later calls for that version read it back, so the ID changes whenever the version code changes.
 * A package lookup failure becomes an SDKRuntimeException carrying the generic SDK error.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

import org.garmeza.threeds.core.exceptions.SDKRuntimeException;

final class AppIdStore {
    private final String prefsName = "com.privador.android.sdk.ApplicationId";

    private final String keyPrefix = "SdkAppId-";

    private final SharedPreferences preferences;
    private final Context context;

    AppIdStore(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * For example, version code 12 reads key "SdkAppId-12", and on a miss it stores a new UUID
     * there.
     */
    String getAppId() {
        try {
            String packageName = context.getPackageName();
            int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            String key = keyPrefix + versionCode;
            String appId = readValue(key);
            if (appId == null) {
                appId = generateId();
                writeValue(key, appId);
            }
            return appId;
        } catch (PackageManager.NameNotFoundException e) {
            throw new SDKRuntimeException(Error.GENERIC_SDK_ERROR.getDescription(), Error.GENERIC_SDK_ERROR.getCode(), e);
        }
    }

    private String generateId() {
        return UUID.randomUUID().toString();
    }

    private String readValue(String key) {
        return preferences.getString(key, null);
    }

    /**
     * apply() updates the in-memory preferences at once, so a read straight after this sees the
     * new ID even before the disk write ends.
     */
    private void writeValue(String key, String id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, id);
        editor.apply();
    }

}
