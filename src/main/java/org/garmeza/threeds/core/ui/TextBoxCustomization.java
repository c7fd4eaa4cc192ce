/*
 * Adds a border width, a border colour and a corner radius to the inherited text settings. The
 * ints start at 0 and the colour at null. The setters accept any value, including negative widths
 * or radii.
 */
package org.garmeza.threeds.core.ui;

public class TextBoxCustomization extends Customization {

    private int borderWidth;
    private String borderColor;
    private int cornerRadius;

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }
}
