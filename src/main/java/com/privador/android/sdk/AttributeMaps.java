/*
 * Indexes device attributes by name and collects the warnings they raise; both maps are filled
 * once in the constructor, and the getters return the live maps rather than copies. Each attribute
 * whose name starts with "SW" and whose value is exactly "1" yields a warning built from the
 * Warnings constant of the same name. A tampering check can add SW02 on top of these.
 */
package com.privador.android.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garmeza.threeds.core.Warning;

final class AttributeMaps {

    private Map<String, Attribute> attributes = new HashMap<>();
    private Map<String, Warning> warnings = new HashMap<>();

    AttributeMaps(Context context, List<Attribute> attributesList) {

        for (Attribute attribute : attributesList) {
            attributes.put(attribute.getName(), attribute);

            if (attribute.getName().startsWith("SW")) {
                if (attribute.getValue().hasValue() && attribute.getValue().getValue().equals("1")) {
                    warnings.put(attribute.getName(), buildWarning(context, Warnings.valueOf(attribute.getName())));
                }
            }
        }

        if (new TamperingChecker().isTampered(context)) {
            // HashMap.put replaces any SW02 entry already added from the attribute list, so SW02
            // appears at most once.
            warnings.put(Warnings.SW02.getId(), buildWarning(context, Warnings.SW02));
        }
    }

    Map<String, Attribute> getAttributes() {
        return attributes;
    }

    Map<String, Warning> getWarnings() {
        return warnings;
    }

    private Warning buildWarning(Context context, Warnings warning) {
        return new Warning(warning.getId(), context.getString(warning.getMessageId()), warning.getSeverity());
    }
}
