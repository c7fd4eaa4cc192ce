/*
 * Gathers the per-part customizations into one object that is filled by setters and read back by
 * getters. Each part and the theme start null, and button entries live in a map, so a button type
 * that was never set reads back as null. Every setter replaces what was there before; nothing is
 * merged.
 */
package org.garmeza.threeds.core.ui;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The merchant's look for the challenge screens: one customization per part, buttons per ButtonType,
 * and an optional theme style resource.
 */
public class UiCustomization implements Serializable {

    /**
     * One entry per ButtonType, so setting the same type twice keeps only the last customization;
     * the map starts empty, never null.
     */
    private Map<ButtonType, ButtonCustomization> buttonCustomizations = new HashMap<>();
    private LabelCustomization labelCustomization;
    private TextBoxCustomization textBoxCustomization;
    private ToolbarCustomization toolbarCustomization;
    /**
     * Boxed so that an unset theme stays null and differs from any resource id.
     */
    private Integer theme;

    public ButtonCustomization getButtonCustomization(ButtonType buttonType) {
        return buttonCustomizations.get(buttonType);
    }

    /**
     * The customization comes first and the key second; a null type is accepted, since HashMap
     * allows a null key.
     */
    public void setButtonCustomization(ButtonCustomization buttonCustomization, ButtonType buttonType) {
        buttonCustomizations.put(buttonType, buttonCustomization);
    }

    public LabelCustomization getLabelCustomization() {
        return labelCustomization;
    }

    public void setLabelCustomization(LabelCustomization labelCustomization) {
        this.labelCustomization = labelCustomization;
    }

    public TextBoxCustomization getTextBoxCustomization() {
        return textBoxCustomization;
    }

    public void setTextBoxCustomization(TextBoxCustomization textBoxCustomization) {
        this.textBoxCustomization = textBoxCustomization;
    }

    public ToolbarCustomization getToolbarCustomization() {
        return toolbarCustomization;
    }

    public void setToolbarCustomization(ToolbarCustomization toolbarCustomization) {
        this.toolbarCustomization = toolbarCustomization;
    }

    public Integer getTheme() {
        return theme;
    }

    public void setTheme(Integer theme) {
        this.theme = theme;
    }
}
