/*
 * Lists the class names in the app's loaded dex files that begin with a given package prefix.
 * findClassNames reads the class loader's private pathList and its dexElements through reflection.
 * listEntries reads each element's dexFile and filters its entries. Any failure along the way,
 * including a loader that is not a BaseDexClassLoader, surfaces as ClassScanException.
 */
package com.privador.android.sdk;

import android.content.Context;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexFile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class DexClassFinder {
    public Set<String> findClassNames(Context context, String packageName) {
        // A set, so a class present in more than one dex element is reported once.
        Set<String> filteredEntries = new HashSet<>();
        ClassLoader loader = context.getClassLoader();
        try {
            Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Object pathList = pathListField.get(loader);
            Field elementsField = pathList.getClass().getDeclaredField("dexElements");
            elementsField.setAccessible(true);
            Object[] elements = (Object[]) elementsField.get(pathList);
            for (Object element : elements) {
                List<String> entries = listEntries(packageName, element);
                filteredEntries.addAll(entries);
            }
            return filteredEntries;
        } catch (Exception e) {
            throw new ClassScanException(e);
        }
    }

    private List<String> listEntries(String packageName, Object element)
            throws NoSuchFieldException, IllegalAccessException {
        List<String> entries = new ArrayList<>();
        Field dexFileField = element.getClass().getDeclaredField("dexFile");
        dexFileField.setAccessible(true);
        Object dexFile = dexFileField.get(element);
        // An element whose dexFile field is null contributes no entries.
        if (dexFile != null) {
            for (String entry : Collections.list(((DexFile) dexFile).entries())) {
                // A case-insensitive plain prefix match, so "com.example" also matches
                // "com.exampleapp.Foo".
                if (entry.toLowerCase().startsWith(packageName.toLowerCase())) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    static class ClassScanException extends RuntimeException {

        ClassScanException(Exception cause) {
            super(cause);
        }
    }
}
