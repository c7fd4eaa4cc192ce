/*
 * Applies the host app's UI customization to challenge views and the toolbar. The constructor
 * keeps the label, text box and toolbar parts and the theme, and each style method does nothing
 * when its part is absent. Within a part, an attribute is applied only when it is set, with null
 * strings and zero sizes counting as unset. A background resource ID from a Background
 * customization subclass takes priority over a shape built from color, border and radius. A font
 * name is first looked up in the system font map and otherwise loaded from assets.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.privador.android.sdk.customization.BackgroundButtonCustomization;
import com.privador.android.sdk.customization.BackgroundLabelCustomization;
import com.privador.android.sdk.customization.BackgroundTextBoxCustomization;

import java.lang.reflect.Field;
import java.util.Map;

import org.garmeza.threeds.core.ui.ButtonCustomization;
import org.garmeza.threeds.core.ui.ButtonType;
import org.garmeza.threeds.core.ui.LabelCustomization;
import org.garmeza.threeds.core.ui.TextBoxCustomization;
import org.garmeza.threeds.core.ui.ToolbarCustomization;
import org.garmeza.threeds.core.ui.UiCustomization;

final class ChallengeUiState {
    private static final String logTag = ChallengeUiState.class.getSimpleName();
    private final Logger logger = new Logger(ChallengeUiState.class);

    private Context context;
    private UiCustomization uiCustomization;
    private LabelCustomization labelCustomization;
    private TextBoxCustomization textBoxCustomization;
    private ToolbarCustomization toolbarCustomization;
    private Integer theme;

    /**
     * A null customization leaves every part and the theme null, so every styling call and
     * applyTheme do nothing.
     */
    ChallengeUiState(Context context, UiCustomization uiCustomization) {
        this.context = context;
        if (uiCustomization != null) {
            this.uiCustomization = uiCustomization;
            this.labelCustomization = uiCustomization.getLabelCustomization();
            this.textBoxCustomization = uiCustomization.getTextBoxCustomization();
            this.toolbarCustomization = uiCustomization.getToolbarCustomization();
            this.theme = uiCustomization.getTheme();
        }
    }

    /**
     * Zero font size means unset, and a background is applied only from a
     * BackgroundLabelCustomization with a non-zero resource ID.
     */
    void styleHeading(TextView textView) {
        if (labelCustomization != null) {
            if (labelCustomization.getHeadingTextFontName() != null)
                setFont(labelCustomization.getHeadingTextFontName(), textView);
            if (labelCustomization.getHeadingTextColor() != null)
                setTextColor(labelCustomization.getHeadingTextColor(), textView);
            if (labelCustomization.getHeadingTextFontSize() != 0)
                textView.setTextSize(labelCustomization.getHeadingTextFontSize());
            if (labelCustomization instanceof BackgroundLabelCustomization) {
                BackgroundLabelCustomization backgroundLabelCustomization = (BackgroundLabelCustomization) labelCustomization;
                if (backgroundLabelCustomization.getBackgroundResource() != 0) {
                    Drawable d = loadDrawable(backgroundLabelCustomization.getBackgroundResource());
                    textView.setBackground(d);
                }
            }
        }
    }

    /**
     * Same steps as styleHeading, but it uses the body-text font, color and size.
     */
    void styleText(TextView textView) {
        if (labelCustomization != null) {
            if (labelCustomization.getTextFontName() != null)
                setFont(labelCustomization.getTextFontName(), textView);
            if (labelCustomization.getTextColor() != null)
                setTextColor(labelCustomization.getTextColor(), textView);
            if (labelCustomization.getTextFontSize() != 0)
                textView.setTextSize(labelCustomization.getTextFontSize());
            if (labelCustomization instanceof BackgroundLabelCustomization) {
                BackgroundLabelCustomization backgroundLabelCustomization = (BackgroundLabelCustomization) labelCustomization;
                if (backgroundLabelCustomization.getBackgroundResource() != 0) {
                    Drawable d = loadDrawable(backgroundLabelCustomization.getBackgroundResource());
                    textView.setBackground(d);
                }
            }
        }
    }

    /**
     * Background order: a non-zero resource from BackgroundTextBoxCustomization wins, then a
     * border shape if radius, width or color is set, otherwise the background is left alone. For
     * example, radius 8 with width 0 and no color gives a transparent rectangle with a zero-width
     * black stroke and 8px corners.
     */
    void styleEditText(EditText editText) {
        if (textBoxCustomization != null) {
            if (textBoxCustomization.getTextFontSize() != 0)
                editText.setTextSize(textBoxCustomization.getTextFontSize());
            if (textBoxCustomization.getTextColor() != null)
                setTextColor(textBoxCustomization.getTextColor(), editText);
            if (textBoxCustomization.getTextFontName() != null)
                setFont(textBoxCustomization.getTextFontName(), editText);
            if (textBoxCustomization instanceof BackgroundTextBoxCustomization
                    && ((BackgroundTextBoxCustomization) textBoxCustomization).getBackgroundResource() != 0) {
                Drawable d = loadDrawable(((BackgroundTextBoxCustomization) textBoxCustomization).getBackgroundResource());
                editText.setBackground(d);
            } else if (textBoxCustomization.getCornerRadius() != 0 || textBoxCustomization.getBorderWidth() != 0 || textBoxCustomization.getBorderColor() != null) {
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(Color.TRANSPARENT);
                String color = textBoxCustomization.getBorderColor() != null ? textBoxCustomization.getBorderColor() : "#000000";
                shape.setStroke(textBoxCustomization.getBorderWidth(), Color.parseColor(color));
                if (textBoxCustomization.getCornerRadius() != 0) {
                    shape.setCornerRadius(textBoxCustomization.getCornerRadius());
                }
                editText.setBackground(shape);
            }
        }
    }

    /**
     * Only the title label gets color, font and size; the cancel button gets just its text. A
     * background color needs the activity to have a support action bar.
     */
    void styleToolbar(ChallengeFlowActivity activity) {
        if (toolbarCustomization != null) {
            TextView label = activity.getTitleView();
            Button button = activity.cancelButton;
            if (toolbarCustomization.getBackgroundColor() != null) {
                activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(toolbarCustomization.getBackgroundColor())));
            }
            if (toolbarCustomization.getHeaderText() != null) {
                label.setText(toolbarCustomization.getHeaderText());
            }
            if (toolbarCustomization.getButtonText() != null) {
                button.setText(toolbarCustomization.getButtonText());
            }
            if (toolbarCustomization.getTextColor() != null) {
                setTextColor(toolbarCustomization.getTextColor(), label);
            }
            if (toolbarCustomization.getTextFontName() != null) {
                setFont(toolbarCustomization.getTextFontName(), label);
            }
            if (toolbarCustomization.getTextFontSize() != 0) {
                label.setTextSize(toolbarCustomization.getTextFontSize());
            }
        }
    }

    /**
     * Each ButtonType has its own customization and a missing one leaves the button untouched.
     * Font, color and size are applied whichever background path was taken.
     */
    void styleButton(Button button, ButtonType buttonType) {
        if (uiCustomization == null)
            return;
        ButtonCustomization buttonCustomization = uiCustomization.getButtonCustomization(buttonType);
        if (buttonCustomization != null) {
            if (buttonCustomization instanceof BackgroundButtonCustomization
                    && ((BackgroundButtonCustomization) buttonCustomization).getBackgroundResource() != 0) {
                Drawable d = loadDrawable(((BackgroundButtonCustomization) buttonCustomization).getBackgroundResource());
                button.setBackground(d);
            } else if (buttonCustomization.getCornerRadius() != 0 || buttonCustomization.getBackgroundColor() != null) {
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                // Transparent fill first, so a shape with only a corner radius has no fill until a
                // background color replaces it.
                shape.setColor(Color.TRANSPARENT);
                if (buttonCustomization.getBackgroundColor() != null) {
                    setBackgroundColor(buttonCustomization.getBackgroundColor(), shape);
                }
                if (buttonCustomization.getCornerRadius() != 0) {
                    shape.setCornerRadius(buttonCustomization.getCornerRadius());
                }
                button.setBackground(shape);
            }

            if (buttonCustomization.getTextFontName() != null)
                setFont(buttonCustomization.getTextFontName(), button);
            if (buttonCustomization.getTextColor() != null)
                setTextColor(buttonCustomization.getTextColor(), button);
            if (buttonCustomization.getTextFontSize() != 0)
                button.setTextSize(buttonCustomization.getTextFontSize());
        }
    }

    /**
     * With force set to true, the style replaces attributes already in the activity theme.
     */
    void applyTheme(AppCompatActivity activity) {
        if (theme != null)
            activity.getTheme().applyStyle(theme, true);
    }

    /**
     * sSystemFontMap is a static field, so the instance passed to get is ignored. A missing field
     * only logs and sets no font, while any other failure falls back to loading from assets.
     */
    private void setFont(String fontNameOrPathToAssets, TextView textView) {
        try {
            Typeface defaultFont = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            Class clazz = Typeface.class;
            Field systemFonts = clazz.getDeclaredField("sSystemFontMap");
            systemFonts.setAccessible(true);
            Map fonts = (Map) systemFonts.get(defaultFont);
            if (fonts != null && fonts.keySet().contains(fontNameOrPathToAssets)) {
                // The name is a font known to the system
                Typeface newFont = Typeface.create(fontNameOrPathToAssets, Typeface.NORMAL);
                textView.setTypeface(newFont);
            } else {
                // Otherwise treat it as a path to a font in the assets directory
                setFontFromAssets(fontNameOrPathToAssets, textView);
            }

        } catch (NoSuchFieldException e) {
            logger.logDebugWithError("Looks like android implementation was changed", e);
        } catch (Exception e) {
            setFontFromAssets(fontNameOrPathToAssets, textView);
        }
    }

    /**
     * Resources.getDrawable is used below Lollipop because Context.getDrawable only exists from
     * that level.
     */
    private Drawable loadDrawable(final int id) {
        Drawable drawable;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = context.getResources().getDrawable(id);
        } else {
            drawable = context.getDrawable(id);
        }
        return drawable;
    }


    /**
     * Any failure, such as a missing asset, is logged and the view keeps its current typeface.
     */
    private void setFontFromAssets(final String fontNameOrPathToAssets, final TextView textView) {
        try {
            Typeface font = Typeface.createFromAsset(context.getAssets(), fontNameOrPathToAssets);
            if (font != null) textView.setTypeface(font);
        } catch (Exception e) {
            logger.logDebugWithError("Invalid path to font in assets was given", e);
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException on an unknown format, and nothing here
     * catches it, so a bad color string stops the styling call.
     */
    private void setTextColor(String textColor, TextView textView) {
        textView.setTextColor(Color.parseColor(textColor));
    }

    private void setBackgroundColor(String backgroundColor, GradientDrawable shape) {
        shape.setColor(Color.parseColor(backgroundColor));
    }
}
