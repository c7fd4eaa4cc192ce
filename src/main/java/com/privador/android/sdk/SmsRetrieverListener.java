/*
 * Runs once the SMS Retriever task has started: it builds an SmsBroadcastReceiver that writes any
 * received code into the fragment's input field, stores it on the fragment so
 * TextChallengeFragment.onDetach can unregister it, and registers it for the SMS-retrieved
 * broadcast.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.content.IntentFilter;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnSuccessListener;

class SmsRetrieverListener implements OnSuccessListener<Void> {

    final TextChallengeFragment fragment;

    SmsRetrieverListener(TextChallengeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Void aVoid) {

        fragment.logger.logDebug("Successfully started retriever");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);

        fragment.smsReceiver = new SmsBroadcastReceiver(new SmsBroadcastReceiver.CodeListener() {

            @Override
            public void onCodeReceived(String code) {
                fragment.logger.logDebug("Code has been received");
                // Only fills the field; the user still submits it.
                fragment.inputField.setText(code);
            }

            @Override
            public void onTimeout() {
                fragment.logger.logDebug("Code has not been received: Time out");
            }
        });

        Context context = fragment.getContext();

        // A fragment without a context leaves the receiver created but not registered.
        if (context != null) {
            context.registerReceiver(fragment.smsReceiver, intentFilter);
        }
    }
}
