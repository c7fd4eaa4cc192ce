/*
 * The base class of the label, button and text-box customizations. Its setters store values
 * without checks, so a malformed colour string is kept as given. Because it is Serializable, every
 * subclass serializes its own String and int fields as well.
 */
package org.garmeza.threeds.core.ui;

import java.io.Serializable;

/**
 * Text font, colour ("#RRGGBB") and size shared by all customizations. Unset values are null or 0.
 */
public class Customization implements Serializable {

    private String textFontName;
    private String textColor;
    private int textFontSize;

    public String getTextFontName() {
        return textFontName;
    }

    public void setTextFontName(String textFontName) {
        this.textFontName = textFontName;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public int getTextFontSize() {
        return textFontSize;
    }

    public void setTextFontSize(int textFontSize) {
        this.textFontSize = textFontSize;
    }
}
