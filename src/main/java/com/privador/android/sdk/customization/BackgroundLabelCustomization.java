package com.privador.android.sdk.customization;

import org.garmeza.threeds.core.ui.LabelCustomization;

// A LabelCustomization with a drawable resource as background (0 = none).
public class BackgroundLabelCustomization extends LabelCustomization {

    private int backgroundResource;

    public int getBackgroundResource() {
        return backgroundResource;
    }

    public void setBackgroundResource(int backgroundResource) {
        this.backgroundResource = backgroundResource;
    }
}
