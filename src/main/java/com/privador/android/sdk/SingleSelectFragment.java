/*
 * Shows a single-choice challenge: each entry of the challenge's select options becomes a radio
 * button whose text is the entry value and whose tag is its key, and the submit button sends the
 * checked button's key or shows a dialog when nothing is checked.
 */
package com.privador.android.sdk;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Map;

public class SingleSelectFragment extends BaseChallengeFragment {

    protected RadioGroup radioGroup;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_three_ds_single_select, container, false);

        bindViews(view);
        bindInfoTexts();
        bindResendButton();
        bindSubmitButton();
        bindLabels();
        applyCustomizations();
        setResendClickListener();
        loadLogos(view);

        radioGroup = view.findViewById(R.id.radio_group);

        // With no options map the group stays empty, so every submit shows the no-choice dialog.
        if (challengeResponse.getChallengeSelectOptions() != null) {
            for (Map.Entry<String, String> e : challengeResponse.getChallengeSelectOptions().entrySet()) {

                RadioButton radioButton = new RadioButton(getContext());
                radioButton.setText(e.getValue());
                // The view id comes from the key's hash, for example key "1" has hash 49 and gives
                // id 49, so the checked id can be found again in the group.
                radioButton.setId(Math.abs(e.getKey().hashCode()));
                radioButton.setTag(e.getKey());
                radioGroup.addView(radioButton);
                customizer.styleText(radioButton);
            }
        }

        super.onCreateView(inflater, container, savedInstanceState);
        View.OnClickListener submitClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing checked the id is -1, which findViewById resolves to null.
                RadioButton selectedRadioButton = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                if (selectedRadioButton == null) {
                    showDialog(getString(R.string.threeds_no_choice_msg), null);
                } else {
                    // Sends the option key, not the displayed text.
                    listener.onSubmit(selectedRadioButton.getTag().toString());
                }
            }
        };
        submitButton.setOnClickListener(submitClickListener);

        return view;
    }
}
