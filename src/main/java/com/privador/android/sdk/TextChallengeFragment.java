/*
 * Shows a free-text challenge and submits the typed answer. Both the keyboard's done action and
 * the submit button go through submitAnswer, which rejects empty text with a dialog. Once the view
 * exists it starts the SMS Retriever; on success SmsRetrieverListener creates and registers
 * smsReceiver, which fills inputField with a received code, and onDetach unregisters that
 * receiver.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

public class TextChallengeFragment extends BaseChallengeFragment {

    private static final String TAG = TextChallengeFragment.class.getSimpleName();

    /**
     * Set only by SmsRetrieverListener, so it stays null when the retriever fails to start.
     */
    SmsBroadcastReceiver smsReceiver;
    /**
     * Package-visible so SmsRetrieverListener can log through it.
     */
    final Logger logger = new Logger(TextChallengeFragment.class);

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_three_ds_text, container, false);

        // Called before the views are bound here, unlike OobFragment and SingleSelectFragment.
        super.onCreateView(inflater, container, savedInstanceState);

        bindViews(view);
        bindInfoTexts();
        bindResendButton();
        bindSubmitButton();

        bindLabels();
        applyCustomizations();
        setResendClickListener();
        loadLogos(view);

        /**
         * Hides the keyboard and sends the user input to the server.
         */
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitAnswer();
                    return true;
                }
                return false;
            }
        });

        /**
         * If the user enters any text and clicks on the submit button, the challenge is submitted
         * to the server. Otherwise a warning is shown to the user.
         */
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnswer();
            }
        });

        return view;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started from onViewCreated, after onCreateView has bound inputField, which the receiver
        // writes to.
        startSmsRetriever(getContext());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Context context = getContext();
        // Unregisters only when a receiver was created and a context is still available.
        if (smsReceiver != null && context != null) {
            context.unregisterReceiver(smsReceiver);
        }
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
    }

    private void submitAnswer() {
        String input = inputField.getText().toString();
        // Only zero-length text counts as no answer; input made of spaces is submitted as typed.
        if (input.isEmpty()) {
            showDialog(getString(R.string.threeds_no_answer_msg), null);
        } else {
            hideKeyboard();
            listener.onSubmit(input);
        }
    }

    /**
     * Start SMS receiver
     */
    private void startSmsRetriever(Context context) {

        // startSmsRetriever returns a Task, and listeners added without an executor run on the
        // main thread.
        Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();
        task.addOnSuccessListener(new SmsRetrieverListener(this));
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A failure only logs; the user can still type the code by hand.
                logger.logDebugWithError("Failed to start retriever", e);
            }
        });
    }
}
