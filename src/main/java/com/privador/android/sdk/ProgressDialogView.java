/*
 * A ProgressDialog subclass that adds nothing beyond its context constructor.
 */
package com.privador.android.sdk;

import android.app.ProgressDialog;
import android.content.Context;

final class ProgressDialogView extends ProgressDialog {

    ProgressDialogView(Context context) {
        super(context);
    }
}
