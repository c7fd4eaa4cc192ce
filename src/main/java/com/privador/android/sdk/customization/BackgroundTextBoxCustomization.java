/*
 * Adds one int field to those inherited from TextBoxCustomization. As a subclass it can be passed
 * wherever a TextBoxCustomization is accepted, and it stays Serializable.
 */
package com.privador.android.sdk.customization;

import org.garmeza.threeds.core.ui.TextBoxCustomization;

// A TextBoxCustomization with a drawable resource as background (0 = none).
public class BackgroundTextBoxCustomization extends TextBoxCustomization {

    private int backgroundResource;

    public int getBackgroundResource() {
        return backgroundResource;
    }

    public void setBackgroundResource(int backgroundResource) {
        this.backgroundResource = backgroundResource;
    }
}
