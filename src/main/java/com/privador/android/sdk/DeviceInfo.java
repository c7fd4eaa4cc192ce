/*
 * Gathers device attributes and warnings and renders them as a JSON string. DeviceInfoBuilder
 * reads the attribute and warning maps from AttributeMaps, walks their keys and sorts each entry
 * into an attribute list or a warning list; build passes those lists to the private constructor.
 * toString groups attributes that have a value under DD and those without under DPNA, lists
 * warning IDs under SW, and adds DV with version "1.1".
 */
package com.privador.android.sdk;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garmeza.threeds.core.Warning;

final class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName();

    private List<Attribute> attributes;
    private List<Warning> warnings;

    private DeviceInfo(List<Attribute> attributes, List<Warning> warnings) {
        this.attributes = attributes;
        this.warnings = warnings;
    }

    @Override
    public String toString() {
        // Plain hash maps are used, so the order of keys in the JSON output is not fixed.
        Map<String, Object> map = new HashMap<>();
        Map<String, String> DD = new HashMap<>();
        Map<String, String> DPNA = new HashMap<>();

        for (Attribute attr : attributes) {
            // An attribute goes to DD when its value reports hasValue, otherwise to DPNA; both
            // keep the value's own string form.
            if (attr.getValue().hasValue()) {
                DD.put(attr.getName(), attr.getValue().toString());
            } else {
                DPNA.put(attr.getName(), attr.getValue().toString());
            }
        }

        List<String> SW = new ArrayList<>();
        for (Warning w : warnings) {
            SW.add(w.getID());
        }

        map.put("DD", DD);
        map.put("DPNA", DPNA);
        map.put("SW", SW);
        map.put("DV", "1.1");

        return new Gson().toJson(map);
    }

    static class DeviceInfoBuilder {
        private Context context;
        private AttributeMaps attributeMaps;
        private List<Attribute> attributes;
        private List<Warning> warnings;

        private final Logger logger = new Logger(DeviceInfoBuilder.class);

        DeviceInfoBuilder(Context context, AttributeMaps attributeMaps) {
            this.context = context;
            this.attributeMaps = attributeMaps;
        }

        /**
         * The lists are created fresh on each call, so building twice does not duplicate entries;
         * attribute keys are walked before warning keys.
         */
        DeviceInfo build() {
            attributes = new ArrayList<>();
            warnings = new ArrayList<>();

            List<String> keys = new ArrayList<>(attributeMaps.getAttributes().keySet());
            keys.addAll(attributeMaps.getWarnings().keySet());
            addAttributes(keys);

            return new DeviceInfo(attributes, warnings);
        }

        private void addAttributes(List<String> keys) {
            Map<String, Attribute> attributes = attributeMaps.getAttributes();
            Map<String, Warning> warnings = attributeMaps.getWarnings();
            // A key is looked up only in the map its prefix selects, so a warning key without the
            // SW prefix is searched among attributes and, if absent there, only logged.
            for (String key : keys) {
                // Keys starting with "SW" identify warnings, all others identify attributes
                if (!key.startsWith("SW")) {
                    if (attributes.containsKey(key)) {
                        this.attributes.add(attributes.get(key));
                    } else {
                        logger.warn("Can't find attr with index " + key);
                    }
                } else {
                    // A missing warning key is skipped silently, while a missing attribute key is
                    // logged.
                    if (warnings.containsKey(key)) {
                        this.warnings.add(warnings.get(key));
                    }
                }
            }
        }
    }

}
