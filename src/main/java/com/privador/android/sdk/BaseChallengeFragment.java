/*
 * Shared base for challenge screens that ties layout views to the fields of a challenge response
 * and to the UI customization. onCreate makes the view list, bindViews then looks up views, tags
 * the header and buttons, and registers each view it finds. The bind methods copy response text
 * into those views, hiding a view when its text is empty, and applyCustomizations styles every
 * registered view by its type and tag. The session, response, customizer and listener fields are
 * package-visible and must be set before these methods run, and user actions are passed to the
 * listener.
 */
package com.privador.android.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.garmeza.threeds.core.ui.ButtonType;

public abstract class BaseChallengeFragment extends Fragment {

    /**
     * Filled only by registerView during bindViews, and this list is what applyCustomizations
     * walks, so an unregistered view is never styled.
     */
    List<View> views;
    TransactionContext session;
    UIType uiType;
    ChallengeResponse challengeResponse;
    ChallengeUiState customizer;
    ChallengeCallback listener;

    private TextView headerLabel;
    private TextView infoText;

    private TextView infoLabel;

    private TextView whyInfoLabel;

    protected TextView whyInfoText;

    private TextView expandInfoLabel;

    protected TextView expandInfoText;

    protected TextView addInfoText;

    protected EditText inputField;

    protected Button submitButton;

    protected Button resendButton;

    protected View whyInfoArea;
    protected View expandInfoArea;

    protected TextView whyIndicator;
    protected TextView expandIndicator;

    private final Logger logger = new Logger(BaseChallengeFragment.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        views = new ArrayList<>();
    }

    /**
     * Every lookup may return null for a layout without that view, and registerView skips nulls.
     * The tags set here are the only way applyCustomizations picks the heading style and the
     * button types.
     */
    protected void bindViews(View rootView) {
        headerLabel = rootView.findViewById(R.id.info_header);
        if (headerLabel != null)
            headerLabel.setTag("HEADER_LABEL");
        registerView(headerLabel);
        ImageView warningIcon = rootView.findViewById(R.id.warning_icon);
        // If the indicator is anything other than DISPLAY, the icon keeps whatever visibility the
        // layout gives it.
        if (warningIcon != null && challengeResponse.challengeInfoTextIndicator == ChallengeInfoTextIndicator.DISPLAY)
            warningIcon.setVisibility(View.VISIBLE);

        infoText = rootView.findViewById(R.id.info_text);
        registerView(infoText);

        addInfoText = rootView.findViewById(R.id.add_info_text);
        if (addInfoText != null)
            registerView(addInfoText);

        infoLabel = rootView.findViewById(R.id.info_label);
        registerView(infoLabel);

        whyInfoLabel = rootView.findViewById(R.id.why_info_label);
        registerView(whyInfoLabel);

        whyInfoText = rootView.findViewById(R.id.why_info_text);
        registerView(whyInfoText);

        expandInfoLabel = rootView.findViewById(R.id.expand_info_label);
        registerView(expandInfoLabel);

        expandInfoText = rootView.findViewById(R.id.expand_info_text);
        registerView(expandInfoText);

        inputField = rootView.findViewById(R.id.editText);
        registerView(inputField);

        submitButton = rootView.findViewById(R.id.submit_btn);
        if (submitButton != null)
            submitButton.setTag("SUBMIT_BUTTON");
        registerView(submitButton);

        resendButton = rootView.findViewById(R.id.resend_btn);
        // A ChallengeFragment leaves the resend button untagged, so applyCustomizations gives it
        // no button style at all.
        if (resendButton != null && !(this instanceof ChallengeFragment))
            resendButton.setTag("RESEND_BUTTON");
        registerView(resendButton);

        // The expandable areas and arrow indicators are not registered, so they are never styled.
        whyInfoArea = rootView.findViewById(R.id.why_info_label1_area);
        whyIndicator = rootView.findViewById(R.id.why_info_label1_expandability_indicator);

        expandInfoArea = rootView.findViewById(R.id.expand_info_label1_area);
        expandIndicator = rootView.findViewById(R.id.expand_info_label1_expandability_indicator);
    }

    /**
     * The info text goes through setLabel, which neither hides on empty text nor checks for null,
     * so every layout that uses this needs an info_text view.
     */
    protected void bindInfoTexts() {
        setTextOrHide(headerLabel, challengeResponse.getChallengeInfoHeader());
        setTextOrHide(infoLabel, challengeResponse.getChallengeInfoLabel());
        setLabel(infoText, challengeResponse.getChallengeInfoText());
    }

    protected void bindResendButton() {
        setTextOrHide(resendButton, challengeResponse.getResendInformationLabel());
    }

    protected void bindSubmitButton() {
        setLabel(submitButton, challengeResponse.getSubmitAuthenticationLabel());
    }

    /**
     * The text calls must come before the toggles, because setExpandToggle reads the visibility
     * and text they leave behind. setExpandToggle dereferences the area, label and text without
     * null checks.
     */
    protected void bindLabels() {
        setTextOrHide(addInfoText, challengeResponse.getChallengeAddInfo());
        setTextOrHide(whyInfoLabel, challengeResponse.getWhyInfoLabel());
        setTextOrHide(whyInfoText, challengeResponse.getWhyInfoText());
        setTextOrHide(expandInfoLabel, challengeResponse.getExpandInfoLabel());
        setTextOrHide(expandInfoText, challengeResponse.getExpandInfoText());
        setExpandToggle(whyInfoArea, whyInfoLabel, whyInfoText, whyIndicator);
        setExpandToggle(expandInfoArea, expandInfoLabel, expandInfoText, expandIndicator);
    }

    /**
     * Button and EditText are both TextView subclasses, so they are tested first; otherwise they
     * would be styled as plain text.
     */
    protected void applyCustomizations() {
        for (View view : views) {
            if (view instanceof Button) {
                if ("SUBMIT_BUTTON".equals(view.getTag()))
                    customizer.styleButton((Button) view, ButtonType.SUBMIT);
                else if ("RESEND_BUTTON".equals(view.getTag()))
                    customizer.styleButton((Button) view, ButtonType.RESEND);
            } else if (view instanceof EditText) {
                customizer.styleEditText((EditText) view);
            } else if (view instanceof TextView) {
                if ("HEADER_LABEL".equals(view.getTag()))
                    customizer.styleHeading((TextView) view);
                else
                    customizer.styleText((TextView) view);
            }
            else {
                logger.logWarning("UICustomization does not support " + view.getClass() + " type!");
            }
        }
    }

    protected void setResendClickListener() {
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onResend();
            }
        });
    }

    /**
     * Each logo is set only when both the image holder and its bitmap exist; otherwise the
     * ImageView keeps its layout content.
     */
    protected void loadLogos(View rootView) {
        if (session.getIssuerImage() != null && session.getIssuerImage().getBitmap() != null) {
            ImageView issuerImg = rootView.findViewById(R.id.issuer_img);
            issuerImg.setImageBitmap(session.getIssuerImage().getBitmap());
        }

        if ((session.getPsImage() != null && session.getPsImage().getBitmap() != null)) {
            ImageView paymentImg = rootView.findViewById(R.id.payment_system_img);
            paymentImg.setImageBitmap(session.getPsImage().getBitmap());
        }
    }

    protected void showDialog(String text, DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(text);
        // A do-nothing listener still gives the dialog an OK button, and tapping it dismisses the
        // dialog.
        DialogInterface.OnClickListener buttonListener = listener != null ? listener : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        builder.setPositiveButton(getString(R.string.threeds_ok_label), buttonListener);
        AlertDialog uiDialog = builder.create();
        uiDialog.show();
    }

    /**
     * Protected so subclasses can change how a label is filled; unlike setTextOrHide it keeps the
     * view visible for empty text.
     */
    protected void setLabel(TextView label, String text) {
        label.setText(text);
    }

    /**
     * A null view is ignored, and null or empty data hides the view. This never makes a view
     * visible again, so the view keeps any visibility set earlier.
     */
    private void setTextOrHide(TextView textView, String data) {
        if (textView != null) {
            if (TextUtils.isEmpty(data))
                textView.setVisibility(View.GONE);
            else
                textView.setText(data);
        }
    }

    private void registerView(View view) {
        if (view != null)
            views.add(view);
    }

    void setListener(ChallengeCallback challengeCallback) {
        this.listener = challengeCallback;
    }

    /**
     * The area becomes clickable only when the label is visible and the body has text; otherwise
     * the whole area is hidden. Each tap flips the body between GONE and VISIBLE and shows an up
     * arrow when open, a down arrow when closed, starting from whatever visibility the layout gave
     * the body.
     */
    private void setExpandToggle(View expandArea, final TextView label, final TextView text, final TextView indicator) {
        if (label.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(text.getText())) {
            expandArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (text.getVisibility() == View.GONE) {
                        text.setVisibility(View.VISIBLE);
                        indicator.setText(getString(R.string.up_arrow));
                    } else {
                        text.setVisibility(View.GONE);
                        indicator.setText(getString(R.string.down_arrow));
                    }
                }
            });
        } else {
            expandArea.setVisibility(View.GONE);
        }
    }

    /**
     * For web challenges, onSubmit receives the redirect URL's query string.
     */
    interface ChallengeCallback {
        void onSubmit(String challengeFormData);
        void onResend();
    }

}
