/*
 * Builds a fixed, ordered list of device attributes and fills in each value by calling, through
 * reflection, a static method of Attributes that carries an AttributeSpec annotation. The
 * constructor asks LocationUpdater to refresh the location, then builds the ordered name list and
 * a label-to-Attribute map from the annotations. collectAttributes later walks the names in order
 * and calls resolveValue on each one. resolveValue checks the spec's permission and
 * platform-version range before invoking the method, and turns the result or a failure into an
 * Attribute.Value that holds either a string or a reason for having none.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DefaultAttributeManager {

    private static Logger logger = new Logger(DefaultAttributeManager.class);

    private List<String> attributeNames;
    private Map<String, Attribute> attributesByName;

    DefaultAttributeManager(Context context) {
        try {
            // A failed location refresh is only logged, so construction still goes on to build the
            // attribute lists.
            LocationUpdater.getInstance().refreshLocation(context);
        } catch (Exception e) {
            logger.error("Can't update location", e);
        }

        // The order of this list is the order of the collected attributes: 12 names C001 to C012,
        // then 136 names A001 to A136, 148 in all; %03d pads with zeros, so 7 becomes C007.
        attributeNames = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            attributeNames.add(String.format(Locale.ENGLISH, "C%03d", i));
        }
        for (int i = 1; i <= 136; i++) {
            attributeNames.add(String.format(Locale.ENGLISH, "A%03d", i));
        }

        attributesByName = initializeAttributes();
    }

    /**
     * Each name must be the label of some annotated method, because the map lookup is used without
     * a null check. The Attribute objects come from the shared map, so each call overwrites their
     * value and returns the same instances again.
     */
    List<Attribute> collectAttributes(Context context) {

        List<Attribute> attributes = new ArrayList<>();
        for (String attributeName: attributeNames) {
            Attribute attr = attributesByName.get(attributeName);
            attr.value = resolveValue(context, attr);
            attributes.add(attr);
        }

        return attributes;
    }


    /**
     * The map is keyed by the annotation's label, not its key, and methods without AttributeSpec
     * are skipped. A method with a label already in the map replaces the earlier entry, and
     * getDeclaredMethods returns methods in no particular order.
     */
    private Map<String, Attribute> initializeAttributes() {

        logger.debug("Entered initializeAttributes...");

        Map<String, Attribute> attrMap = new HashMap<>();

        Class c = Attributes.class;

        logger.debug("Found class: " + c.getSimpleName());

        Method[] methods = c.getDeclaredMethods();

        logger.debug("Methods: " + methods.length);

        for (Method m : methods) {
            logger.debug("getting annotation for method: " + m.getName());
            AttributeSpec ann = m.getAnnotation(AttributeSpec.class);
            logger.debug("ann=" + ann);
            if (ann != null) {
                logger.debug("putting an attr: " + ann.key());
                Attribute attr = new Attribute(ann.label(), ann, m);
                attrMap.put(ann.label(), attr);
                logger.debug("done putting");
            }
        }

        logger.debug("exiting initializeAttributes, got attributes:" + attrMap.size());

        return attrMap;
    }

    /**
     * The checks run in this order: permission, minimum SDK, maximum SDK, then the call itself.
     * The first check that fails returns a reason with no string value.
     */
    private Attribute.Value resolveValue(Context context, Attribute attr) {

        boolean permissionOK = true;
        String val = null;

        AttributeSpec ann = attr.spec;

        // The permission "NP" skips the permission check entirely.
        if (!(ann.permission().equals("NP")) &&
                (context.checkCallingOrSelfPermission(ann.permission()) != PackageManager.PERMISSION_GRANTED)) {

            logger.error("Don't have necessary permission for attr: " + ann.label());
            return new Attribute.Value(Attribute.Value.NoValueReason.PERMISSION_NOT_GRANTED);
        }

        if (ann.minSdkVersion() > Build.VERSION.SDK_INT) {
            logger.error("SDK version lower than minimum SDK version for attr " + ann.label());
            return new Attribute.Value(Attribute.Value.NoValueReason.NOT_SUPPORTED_BY_PLATFORM_VERSION);
        }
        // A maxSdkVersion of -1 means no upper limit. For example, with a maximum of 28, SDK 28
        // passes and SDK 29 gets NOT_SUPPORTED_BY_PLATFORM_VERSION.
        if (ann.maxSdkVersion() != -1) {
            if (Build.VERSION.SDK_INT > ann.maxSdkVersion()) {
                logger.error("SDK version higher than maximum SDK version for attr " + ann.label());
                return new Attribute.Value(Attribute.Value.NoValueReason.NOT_SUPPORTED_BY_PLATFORM_VERSION);
            }
        }
        Method m = attr.method;

        try {
            m.setAccessible(true);

            // The null receiver requires the annotated method to be static, and the Context is its
            // only argument.
            Object result = m.invoke(null, context);

            // Booleans become "1"/"0"; any other non-null type goes through String.valueOf.
            if (result instanceof String) {
                val = (String) result;
            } else if (result instanceof Boolean) {
                val = booleanToString((Boolean)result);
            } else if (result != null) {
                val = String.valueOf(result);
            }

            // A null or empty result falls back to the spec's default value.
            if (Base64Utils.isEmpty(val)) {
                val = ann.defaultValue();
            }

        }
        catch (IllegalAccessException e) {
            String errMsg = "Can't get access to method for attr " + ann.label();
            logger.error(errMsg, e);
            // When the call fails, a BOOLEAN attribute reports "0" and any other type reports its
            // spec default.
            if (ann.returnType() == Attribute.ReturnType.BOOLEAN) {
                val = booleanToString(false);
            } else {
                val = ann.defaultValue();
            }

        }
        catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            // An IllegalArgumentException or SQLiteException thrown inside the attribute method
            // gets the same fallback as an access failure.
            if (t instanceof IllegalArgumentException || t instanceof SQLiteException) {
                logger.error("In DefaultAttributeManager.getValue for attr " + ann.label(), t);
                if (ann.returnType() == Attribute.ReturnType.BOOLEAN) {
                    val = booleanToString(false);
                } else {
                    val = ann.defaultValue();
                }
            } else if (t instanceof SecurityException) {
                // Clearing the flag keeps the finally block from throwing over this return, since
                // val is still null here.
                permissionOK = false;
                logger.error("In DefaultAttributeManager.getValue for attr " + ann.label(), t);
                return new Attribute.Value(Attribute.Value.NoValueReason.PERMISSION_NOT_GRANTED);
            } else {
                String errMsg = "Can't invoke method for attr " + ann.label();
                logger.error(errMsg, e);
                if (ann.returnType() == Attribute.ReturnType.BOOLEAN) {
                    val = booleanToString(false);
                } else {
                    val = ann.defaultValue();
                }
            }
        }
        finally {
            // Every path that reaches here with the permission intact must hold a string, so a
            // null default value becomes a RuntimeException for the caller.
            if (permissionOK && val == null) {
                throw new RuntimeException("Result can't be null, attr: " + ann.label());
            }
        }

        return new Attribute.Value(val);
    }


    private String booleanToString(boolean b) {
        return b ? "1" : "0";
    }
}
