/*
 * Adds a heading font name, colour and size to the inherited text settings, so headings can be
 * styled apart from body text. These fields follow the same rule for unset values: null strings
 * and a size of 0 until set, with no checks in the setters.
 */
package org.garmeza.threeds.core.ui;

public class LabelCustomization extends Customization {

    private String headingTextFontName;
    private String headingTextColor;
    private int headingTextFontSize;

    public String getHeadingTextFontName() {
        return headingTextFontName;
    }

    public void setHeadingTextFontName(String headingTextFontName) {
        this.headingTextFontName = headingTextFontName;
    }

    public String getHeadingTextColor() {
        return headingTextColor;
    }

    public void setHeadingTextColor(String headingTextColor) {
        this.headingTextColor = headingTextColor;
    }

    public int getHeadingTextFontSize() {
        return headingTextFontSize;
    }

    public void setHeadingTextFontSize(int headingTextFontSize) {
        this.headingTextFontSize = headingTextFontSize;
    }
}
