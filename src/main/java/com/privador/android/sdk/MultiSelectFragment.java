/*
 * Builds a multi-select challenge screen: it runs the shared bind and customize steps, adds one
 * checkbox per challenge select option, then installs a submit handler. Each checkbox carries its
 * option key as its tag and the option label as its text. On submit the checked keys are joined
 * with commas and passed to listener.onSubmit. If none is checked, a dialog is shown instead and
 * nothing is submitted.
 */
package com.privador.android.sdk;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Presents a list of multi-select options.
 */
public class MultiSelectFragment extends BaseChallengeFragment {

    protected List<CheckBox> checkBoxes;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_three_ds_multi_select, container, false);

        bindViews(view);
        bindInfoTexts();
        bindResendButton();
        bindSubmitButton();
        bindLabels();
        applyCustomizations();
        setResendClickListener();
        loadLogos(view);

        LinearLayout selectionContainer = view.findViewById(R.id.selection_container);
        checkBoxes = new ArrayList<>();

        // A null option map yields a screen with no checkboxes, and submitting then always shows
        // the no-choice dialog.
        if (challengeResponse.getChallengeSelectOptions() != null) {
            // Checkboxes appear in the map's entry order, which is also the order of the joined
            // result.
            for (Map.Entry<String, String> labelEntry : challengeResponse.getChallengeSelectOptions().entrySet()) {
                CheckBox checkBox = new CheckBox(getContext());
                checkBox.setText(labelEntry.getValue());
                // The id is derived from the key, so a given key gets the same id every time the
                // view is built.
                checkBox.setId(Math.abs(labelEntry.getKey().hashCode()));
                // The tag holds the option key, and the submit handler reads it back to report the
                // selection.
                checkBox.setTag(labelEntry.getKey());
                selectionContainer.addView(checkBox);
                checkBoxes.add(checkBox);
                customizer.styleText(checkBox);
            }
        }

        super.onCreateView(inflater, container, savedInstanceState);

        View.OnClickListener submitListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> selected = new ArrayList<>();
                for (CheckBox checkBox : checkBoxes) {
                    if (checkBox.isChecked()) {
                        selected.add(checkBox.getTag().toString());
                    }
                }
                if (selected.isEmpty()) {
                    showDialog(getString(R.string.threeds_no_choice_msg), null);
                } else {
                    listener.onSubmit(joinSelections(selected));
                }
            }
        };
        // Set after the super call, so this listener is the one in effect on submitButton.
        submitButton.setOnClickListener(submitListener);

        return view;
    }

    /**
     * Joins without a trailing comma: ["a", "c"] gives "a,c", a single key is returned as it is,
     * and commas inside keys are not escaped.
     */
    private String joinSelections(List<String> selected) {
        StringBuilder concatenated = new StringBuilder();
        Iterator<String> iterator = selected.iterator();
        while (iterator.hasNext()) {
            concatenated.append(iterator.next());
            if (iterator.hasNext()) {
                concatenated.append(",");
            }
        }
        return concatenated.toString();
    }
}
