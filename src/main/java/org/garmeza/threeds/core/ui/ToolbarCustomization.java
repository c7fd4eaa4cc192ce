/*
 * Holds three optional strings for the toolbar part of the challenge-screen look: background
 * color, header text and button text, on top of what Customization carries. Setters store values
 * as given without checks, and any value never set stays null.
 */
package org.garmeza.threeds.core.ui;

public class ToolbarCustomization extends Customization {

    private String backgroundColor;
    private String headerText;
    private String buttonText;

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }
}
