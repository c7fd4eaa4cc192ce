/*
 * Handles SMS Retriever broadcasts. It ignores other actions and broadcasts without extras or a
 * status, sends a timeout status to onTimeout and looks for a code in the message when the status
 * is success. Any other status code is ignored, so the listener is not called.
 */
package com.privador.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Passes the first run of at least four digits in a retrieved SMS to the listener.
 */
class SmsBroadcastReceiver extends BroadcastReceiver {

    /**
     * Greedy, so "code 123456 sent" yields 123456, while a message that contains only "123" yields
     * no match.
     */
    private static final Pattern CODE = Pattern.compile("\\d{4,}");

    private final CodeListener listener;

    SmsBroadcastReceiver(CodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null)
            return;
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null)
            return;
        if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) {
            listener.onTimeout();
        } else if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
            // A missing message is treated as empty text, which cannot match.
            Matcher matcher = CODE.matcher(message != null ? message : "");
            // When no digits match, neither listener method is called.
            if (matcher.find())
                listener.onCodeReceived(matcher.group());
        }
    }

    interface CodeListener {
        void onCodeReceived(String code);
        void onTimeout();
    }
}
