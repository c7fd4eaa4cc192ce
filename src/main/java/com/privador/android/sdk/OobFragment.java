/*
 * Shows an out-of-band challenge screen: it inflates its layout, uses the base class to bind and
 * style the shared views, adds a styled continue button whose click submits with no answer, and
 * when the fragment stops with additional info present it hides the challenge info text and shows
 * the additional info text.
 */
package com.privador.android.sdk;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.garmeza.threeds.core.ui.ButtonType;

public class OobFragment extends BaseChallengeFragment {
    private Button continueButton;
    private View challengeInfoText;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_three_ds_oob, container, false);

        challengeInfoText = view.findViewById(R.id.challenge_info_text_part);

        bindViews(view);
        bindInfoTexts();
        bindLabels();
        applyCustomizations();

        loadLogos(view);

        continueButton = view.findViewById(R.id.continue_btn);
        customizer.styleButton(continueButton, ButtonType.CONTINUE);
        setLabel(continueButton, challengeResponse.getOobContinueLabel());
        // Called after the views are bound, unlike TextChallengeFragment, which calls it first.
        super.onCreateView(inflater,container, savedInstanceState);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null because this screen collects no input.
                listener.onSubmit(null);
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        // A null or empty challengeAddInfo leaves both texts as they are.
        if (!TextUtils.isEmpty(challengeResponse.getChallengeAddInfo())) {
            challengeInfoText.setVisibility(View.GONE);
            super.addInfoText.setVisibility(View.VISIBLE);
        }
    }
}
