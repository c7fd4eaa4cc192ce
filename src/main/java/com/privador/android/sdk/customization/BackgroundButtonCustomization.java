/*
 * Adds one int field to those inherited from ButtonCustomization. As a subclass it can be passed
 * wherever a ButtonCustomization is accepted, and it stays Serializable.
 */
package com.privador.android.sdk.customization;

import org.garmeza.threeds.core.ui.ButtonCustomization;

// A ButtonCustomization with a drawable resource as background (0 = none).
public class BackgroundButtonCustomization extends ButtonCustomization {

    private int backgroundResource;

    public int getBackgroundResource() {
        return backgroundResource;
    }

    public void setBackgroundResource(int backgroundResource) {
        this.backgroundResource = backgroundResource;
    }
}
