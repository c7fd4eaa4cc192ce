/*
 * Builds a new UiCustomization holding a copy of each label, text box, button and toolbar part
 * that the source has, and leaves missing parts unset. Each copy is made by writing the part to
 * JSON and reading it back as the Background subclass when the source is one, and as the base
 * class otherwise, so the extra background resource field survives the copy. Any other subclass
 * comes back as its base class. The theme ID is carried over as a value.
 */
package com.privador.android.sdk;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privador.android.sdk.customization.BackgroundButtonCustomization;
import com.privador.android.sdk.customization.BackgroundLabelCustomization;
import com.privador.android.sdk.customization.BackgroundTextBoxCustomization;

import java.lang.reflect.Type;

import org.garmeza.threeds.core.ui.ButtonCustomization;
import org.garmeza.threeds.core.ui.ButtonType;
import org.garmeza.threeds.core.ui.LabelCustomization;
import org.garmeza.threeds.core.ui.TextBoxCustomization;
import org.garmeza.threeds.core.ui.ToolbarCustomization;
import org.garmeza.threeds.core.ui.UiCustomization;

// Deep copies customizations through a JSON round trip.
final class CustomizationCopier {
    static UiCustomization copyCustomization(UiCustomization source) {
        UiCustomization customization = new UiCustomization();

        LabelCustomization label = source.getLabelCustomization();
        if (label != null) {
            LabelCustomization copy = copyLabel(label);
            customization.setLabelCustomization(copy);
        }

        TextBoxCustomization textBox = source.getTextBoxCustomization();
        if (textBox != null) {
            TextBoxCustomization copy = copyTextBox(textBox);
            customization.setTextBoxCustomization(copy);
        }

        // Walking every ButtonType keeps each copy under the same type it came from, and types
        // with no customization stay unset.
        for (ButtonType buttonType : ButtonType.values()) {
            ButtonCustomization buttonCustomization = source.getButtonCustomization(buttonType);
            if (buttonCustomization != null) {
                ButtonCustomization copy = copyButton(buttonCustomization);
                customization.setButtonCustomization(copy, buttonType);
            }
        }

        ToolbarCustomization toolbar = source.getToolbarCustomization();
        if (toolbar != null) {
            ToolbarCustomization copy = copyToolbar(toolbar);
            customization.setToolbarCustomization(copy);
        }

        // An Integer is immutable, so sharing the reference is enough.
        if (source.getTheme() != null)
            customization.setTheme(source.getTheme());

        return customization;
    }

    /**
     * Gson reads into the type it is given, so choosing the subclass token here is what keeps the
     * background resource in the copy.
     */
    private static LabelCustomization copyLabel(LabelCustomization label) {
        Gson gson = new Gson();
        Type clazz;
        if (label instanceof BackgroundLabelCustomization) {
            clazz = new TypeToken<BackgroundLabelCustomization>(){}.getType();
        } else {
            clazz = new TypeToken<LabelCustomization>(){}.getType();
        }
        String labelJson = gson.toJson(label);
        return gson.fromJson(labelJson, clazz);
    }

    private static TextBoxCustomization copyTextBox(TextBoxCustomization text) {
        Gson gson = new Gson();
        Type clazz;
        if (text instanceof BackgroundTextBoxCustomization) {
            clazz = new TypeToken<BackgroundTextBoxCustomization>(){}.getType();
        } else {
            clazz = new TypeToken<TextBoxCustomization>(){}.getType();
        }
        String json = gson.toJson(text);
        return gson.fromJson(json, clazz);
    }


    private static ButtonCustomization copyButton(ButtonCustomization button) {
        Gson gson = new Gson();
        Type clazz;
        if (button instanceof BackgroundButtonCustomization) {
            clazz = new TypeToken<BackgroundButtonCustomization>(){}.getType();
        } else {
            clazz = new TypeToken<ButtonCustomization>(){}.getType();
        }
        String buttonJson = gson.toJson(button);
        return gson.fromJson(buttonJson, clazz);
    }

    /**
     * Toolbars have no Background variant, so one type token covers every case.
     */
    private static ToolbarCustomization copyToolbar(ToolbarCustomization toolbar) {
        Gson gson = new Gson();
        Type clazz = new TypeToken<ToolbarCustomization>(){}.getType();
        String toolbarJson = gson.toJson(toolbar);
        return gson.fromJson(toolbarJson, clazz);
    }

}
