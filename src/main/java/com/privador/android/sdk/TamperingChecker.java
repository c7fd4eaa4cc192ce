/*
 * Fingerprints the SDK package by reflection and compares the result with the one stored on first
 * run. isTampered lists the package's classes, drops one web view client class by API level,
 * collects class-qualified method and field names, sorts and concatenates them, and hashes the
 * text with SHA-256 into hex. The first digest is saved in shared preferences and later runs
 * return true when the new digest differs; any exception also counts as tampered.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Class for checking that the integrity of the SDK code.
 */
final class TamperingChecker {

    private static final String TAG = TamperingChecker.class.getSimpleName();

    private final Logger logger = new Logger(TamperingChecker.class);

    /**
     * Returns true if SDK binary file had been tampered after installation. It's can be modified functions, class
     * names and removed fields.
     */
    boolean isTampered(Context appContext) {
        try {
            //selecting all classes in SDK
            Set<String> packageClasses = new DexClassFinder().findClassNames(appContext, TamperingChecker.class.getPackage().getName());
            // KITKAT_WATCH is API 20, so BaseWebViewClient is left out on API 21 and above and
            // ChallengeWebViewClient on API 20 and below; the removed class contributes no names
            // to the digest.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                packageClasses.remove(BaseWebViewClient.class.getCanonicalName());
            } else {
                packageClasses.remove(ChallengeWebViewClient.class.getCanonicalName());
            }
            // This loader must resolve every listed name, or ClassNotFoundException makes the
            // result tampered.
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            //collecting fields and methods for each class
            List<String> methodSignatures = collectMethodSignatures(packageClasses, classLoader);
            // Sorting makes the digest independent of the order in which the class set and
            // reflection return their entries.
            Collections.sort(methodSignatures);
            List<String> fieldSignatures = collectFieldSignatures(packageClasses, classLoader);
            Collections.sort(fieldSignatures);
            //concatenate them into single string
            String methodString = joinSignatures(methodSignatures);
            String fieldString = joinSignatures(fieldSignatures);
            //make a SHA 256 from the resulting string.
            String digest = Base64Utils.toHex(sha256Bytes(methodString + fieldString));
            //retrieve the previous onces
            SharedPreferences sharedPreferences = appContext.getSharedPreferences(
                    PrivaDor2ServiceImpl.class.getCanonicalName(), Context.MODE_PRIVATE);
            // Stored in the preferences file named after PrivaDor2ServiceImpl.
            String savedDigest = sharedPreferences.getString("tamperingDetectionResult", null);
            //if it is the first launch compare do nothing
            if (savedDigest == null) {
                //means the first run
                sharedPreferences.edit().putString("tamperingDetectionResult", digest).apply();
                // The first run can never report tampering, since it stores the digest it has just
                // computed.
                return false;
            } else {
                //otherwise compare them
                return !digest.equals(savedDigest);
            }
        } catch (Exception e) {
            logger.logDebugWithError("Can not make tampering checks. In this case tampered status considered as 'tampered'", e);
            return true;
        }
    }

    /**
     * Records only class and method names such as "com.privador.android.sdk.Base64Utils.toHex", so
     * overloads add repeated entries and a change to parameter types alone leaves the digest
     * unchanged; synthetic access$ methods are skipped.
     */
    private List<String> collectMethodSignatures(Set<String> packageClasses, ClassLoader classLoader) throws ClassNotFoundException {
        List<String> result = new ArrayList<>();
        for (String e : packageClasses) {
            Class<?> aClass = classLoader.loadClass(e);
            Method[] methods = aClass.getDeclaredMethods();
            for (Method method : methods) {
                if (!method.getName().startsWith("access$")) {
                    result.add(String.format("%s.%s", aClass.getName(), method.getName()));
                }
            }
        }
        return result;
    }

    private List<String> collectFieldSignatures(Set<String> packageClasses, ClassLoader classLoader) throws ClassNotFoundException {
        List<String> result = new ArrayList<>();
        for (String e : packageClasses) {
            Class<?> aClass = classLoader.loadClass(e);
            // Classes with ".R$" in the name contribute no fields, though their methods are still
            // counted.
            if (!aClass.getName().contains(".R$")) {
                Field[] fields = aClass.getDeclaredFields();
                for (Field field : fields) {
                    // Skips the synthetic this$ fields that refer to enclosing instances.
                    if (!field.getName().contains("this$")) {
                        result.add(String.format("%s.%s", aClass.getName(), field.getName()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Joins with no separator, so the digest covers the exact concatenated text.
     */
    private String joinSignatures(List<String> signatures) {
        StringBuilder builder = new StringBuilder();
        for (String s : signatures) {
            builder.append(s);
        }
        return builder.toString();

    }

    /**
     * The string is encoded with the platform default charset before hashing.
     */
    private byte[] sha256Bytes(String source) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        return digest.digest(source.getBytes());
    }
}
