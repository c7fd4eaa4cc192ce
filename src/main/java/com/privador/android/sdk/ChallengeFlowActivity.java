/*
 * Runs the challenge screen. It restores a TransactionContext from the launching intent or from
 * saved state. It then either requests the first challenge page or redraws the last stored
 * response. Each server reply goes through MessageCallback (parse, validate, expiry and counter
 * check) into routeResponse, which shows a page fragment or broadcasts "challengesFinished" and
 * finishes. Page fragments report input through ChallengeCallback, which posts the next request.
 * On most exits the activity broadcasts a "challengesFinished" intent with a result status, and
 * error paths also post an ErrorMessage through AsyncRequests.postResultRequest.
 */
package com.privador.android.sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.garmeza.threeds.core.ui.ButtonType;

public class ChallengeFlowActivity extends AppCompatActivity
{

    /**
     * Carries the page index, the last raw response, the images and the expiry time. It is saved
     * in onSaveInstanceState so a recreated activity resumes at the same page.
     */
    private TransactionContext transaction;
    Button cancelButton;
    AlertDialog alertDialog;

    private ProgressDialog progressDialog;




    /**
     * Holds fragment state from the previous instance. routeResponse consumes it once and then
     * clears it.
     */
    private Fragment.SavedState fragmentState;
    /**
     * A single MessageCallback is shared by the first request, submits and resends. Cancel
     * requests use their own callback instead.
     */
    private AsyncRequests.ChallengeCallback responseCallback;
    private TimeoutHandler timeoutHandler;

    /**
     * Stays null until the first response is routed. onSaveInstanceState saves fragment state only
     * when this is set.
     */
    protected BaseChallengeFragment challengeView;




    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        // Passing null keeps the framework from restoring fragments itself. Page state instead
        // comes back through fragmentState and the stored response.
        super.onCreate(null);
        responseCallback = new MessageCallback();
        timeoutHandler = new TimeoutHandler();

        // A fresh launch reads the context from the intent extras. A recreation reads the bundle
        // written by onSaveInstanceState.
        if (savedInstanceState == null)
        {
            transaction = (TransactionContext) getIntent().getExtras().get("transactionContext");
        }
        else
        {
            transaction = (TransactionContext)
                    savedInstanceState.get("transactionContext");
            fragmentState = (Fragment.SavedState)
                    savedInstanceState.get("fragmentSavedState");
        }


        // The UI state is rebuilt on every creation because it is built around this activity
        // instance. The theme is applied before the layout is inflated.
        transaction.setUiState(new ChallengeUiState(this, transaction.getUiCustomization()));

        transaction.getUiState().applyTheme(this);

        setContentView(R.layout.activity_three_ds_challenge);

        getSupportActionBar().setTitle(R.string.app_name);


        if (transaction.isScreenProtectionEnabled())
        {
            // FLAG_SECURE blocks screenshots and screen recording of this window.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }


        // Checks that the hosting SDK session is still alive to receive the result
        Intent broadcast = new Intent("checkState");
        // sendBroadcast returns false when no receiver is registered for "checkState".
        boolean sent = LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);



        // On lost state, a transient failure is posted to the server and a blocking dialog is
        // shown. No "challengesFinished" intent is sent on this path.
        if (!sent)
        {
            final Error error = Error.TRANSIENT_SYSTEM_FAILURE;
            ErrorMessage message = ErrorMessage.create(transaction, error, getString(R.string.msg_app_lost_state));
            AsyncRequests.postResultRequest(message);
            showStateLostDialog();
        }

        else if (transaction.getLastResponse() == null)
        {
            // With no stored response this is the first page, so the progress dialog stays up
            // until the callback runs.
            showProgress();
            AsyncRequests.postChallengeRequest(ChallengeRequest.fromSession(transaction), responseCallback);
        }

        else
        {
            try
            {
                // The stored response was already validated and counter-checked when it first
                // arrived. It is therefore routed directly, which keeps the page index from
                // advancing a second time.
                ChallengeResponse response = (ChallengeResponse)
                        ChallengeResponse.parseResponse(transaction.getLastResponse(),
                                "application/jose; charset=UTF-8", transaction);
                routeResponse(response);
            }

            catch (Exception ex)
            {
                final Error error = Error.GENERIC_SDK_ERROR;
                finishWithRuntimeError(error.getCode(), error.getDescription());
                AsyncRequests.postResultRequest(ErrorMessage.create(transaction, error, ex.getMessage()));
                finish();
            }
        }
    }

    @Override
    protected void onStop()
    {
        // Dialogs are dismissed whenever the activity stops. The progress dialog object is kept
        // and is shown again by the next showProgress call.
        dismissDialogs();
        super.onStop();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.three_ds_cancel_menu, menu);
        // The menu item's action view is expected to be a Button. Default text, background and
        // colour are set before styleButton runs, so any property it sets wins.
        cancelButton = (Button) menu.findItem(R.id.cancel_menu_btn).getActionView();
        cancelButton.setText(R.string.cancel_btn);

        cancelButton.setBackgroundColor(Color.TRANSPARENT);

        cancelButton.setTextColor(getTitleView().getCurrentTextColor());

        transaction.getUiState().styleButton(cancelButton, ButtonType.CANCEL);
        transaction.getUiState().styleToolbar(this);


        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelChallenge(ChallengeCancelEnumeration.CANCEL_BY_CARDHOLDER);
            }
        });

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Fragment state is saved only once a page fragment exists.
        outState.putSerializable("transactionContext", transaction);

        if (challengeView != null)
        {
            outState.putParcelable("fragmentSavedState",
                    getSupportFragmentManager().saveFragmentInstanceState(challengeView));
        }

    }

    /**
     * Relies on the toolbar's first child being a TextView; the cast fails otherwise.
     */
    TextView getTitleView()
    {
        Toolbar bar = findViewById(R.id.action_bar);
        return (TextView) bar.getChildAt(0);
    }

    private void routeResponse(ChallengeResponse response)
    {
        // NOT_COMPLETED shows the next page. Any other indicator ends the flow, with the
        // response's transaction status as the result.
        ChallengeCompletionIndicator completionIndicator = response.getChallengeCompletionIndicator();


        if (completionIndicator ==
                ChallengeCompletionIndicator.NOT_COMPLETED)

        {
            // Image data is captured only while an image is still unset; later responses never
            // overwrite a value already stored.
            if (transaction.getIssuerImage() == null || transaction.getPsImage() == null)
            {
                storeImages(response);
            }

            challengeView = createChallengeView(transaction, response);
            // The listener is bound to this response's UI type, so a later submit fills the
            // matching request field.
            challengeView.setListener(new ChallengeCallback(response.getUiType()));

            if (fragmentState != null)
            {
                // Restored state applies only to the first fragment after recreation. Clearing it
                // makes later pages start fresh.
                challengeView.setInitialSavedState(fragmentState);
                fragmentState = null;
            }

            showFragment(challengeView);
        }

        else
        {
            Intent intent = new Intent("challengesFinished");
            intent.putExtra("result", response.getTransactionStatus().toString());
            LocalBroadcastManager.getInstance(ChallengeFlowActivity.this).sendBroadcast(intent);

            finish();
        }
    }

    private void processResponse(ChallengeResponse response) throws SequenceException
    {
        // An expired transaction ends as a timeout before the counter is checked, and nothing is
        // shown. The comparison is in milliseconds against the wall clock.
        if (transaction.getExpiryTime() < System.currentTimeMillis())
        {
            timeoutHandler.notifyTimeout();
        }

        else
        {
            // A counter mismatch throws before routing, so no page is displayed for that response.
            verifyCounter(response);
            routeResponse(response);
        }
    }

    private void handleErrorMessage(ErrorResponse response)
    {
        finishWithProtocolError(response.getErrorCode(), response.getErrorDescription(), response.getErrorDetail());
    }

    private void reportRuntimeError(String code, String detail)
    {
        finishWithRuntimeError(code, detail);
    }

    private void showStateLostDialog()
    {
        // The dialog cannot be dismissed by back or outside taps; its single button finishes the
        // activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.dialog_msg_app_lost_state, transaction.getSdkTransactionId()));
        builder.setPositiveButton(getString(R.string.btn_back_to_app), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });

        alertDialog = builder.create();
        alertDialog.setTitle(getString(R.string.dialog_title_app_lost_state));
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Protected so a subclass can supply other fragments. The fields below are set directly on the
     * new fragment before it is shown.
     */
    protected BaseChallengeFragment createChallengeView(TransactionContext context, ChallengeResponse response)
    {
        BaseChallengeFragment fragment;

        UIType uiType = response.getUiType();


        // Any UI type not listed here, HTML included, gets a ChallengeFragment.
        if (uiType == UIType.TEXT)
        {
            fragment = new TextChallengeFragment();
        }

        else if (uiType == UIType.SINGLE_SELECT)
        {
            fragment = new SingleSelectFragment();
        }

        else if (uiType == UIType.MULTI_SELECT)
        {
            fragment = new MultiSelectFragment();
        }

         else if (uiType == UIType.OOB)
        {
            fragment = new OobFragment();
        }

          else

        {
            fragment = new ChallengeFragment();
        }

        fragment.uiType = uiType;
        fragment.session = context;
        fragment.challengeResponse = response;
        fragment.customizer = context.getUiState();

        return fragment;
    }


    /**
     * Each image is set independently, and only from non-null response data. The first non-null
     * image received is kept for the rest of the transaction.
     */
    private void storeImages(ChallengeResponse response)
    {
        if (transaction.getIssuerImage() == null)
        {
            if (response.getIssuerImageData() != null)
            {
                transaction.setIssuerImage(response.getIssuerImageData());
            }
        }

        if (transaction.getPsImage() == null)
        {
            if (response.getPsImageData() != null)
            {
                transaction.setPsImage(response.getPsImageData());
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        cancelChallenge(ChallengeCancelEnumeration.CANCEL_BY_CARDHOLDER);
    }

    /**
     * Sends the current session request with a cancel reason. Its own callback never parses the
     * reply. Success ends the flow as CANCELLED, and so does failure once the user confirms the
     * dialog.
     */
    private void cancelChallenge(ChallengeCancelEnumeration reason)
    {
        showProgress();
        ChallengeRequest request = ChallengeRequest.fromSession(transaction);
        request.setChallengeCancel(reason.getValue());
        AsyncRequests.postChallengeRequest(request, new ErrorCallback()
        {
            @Override
            public void onSuccess(String data, String contentType)
            {
                dismissProgress();
                broadcastCancelled();
            }

            @Override
            public void onError(Exception ex)
            {

                dismissProgress();
                AlertDialog.Builder builder = new AlertDialog.Builder(ChallengeFlowActivity.this)
                        .setMessage(getString(R.string.threeds_failed_process_cancellation_msg));
                builder.setPositiveButton(getString(R.string.threeds_ok_label), new DialogInterface.
                        OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        broadcastCancelled();
                    }
                });

                alertDialog = builder.create();
                alertDialog.show();
            }

            // Shared by both outcomes, so success and a confirmed failure broadcast the same
            // CANCELLED result.
            private void broadcastCancelled()
            {
                Intent intent = new Intent("challengesFinished");
                intent.putExtra("result", TransactionStatus.CANCELLED.toString());
                LocalBroadcastManager.getInstance(ChallengeFlowActivity.this).sendBroadcast(intent);

                finish();
            }
        });
    }

    /**
     * Builds the dialog lazily and reuses it. Making it non-cancelable keeps back presses from
     * hiding it while a request is pending.
     */
    private void showProgress()
    {

        if (progressDialog == null)
        {
            progressDialog = new ProgressDialogView(ChallengeFlowActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();

    }

    private void dismissDialogs()
    {
        dismissProgress();
        dismissAlert();
    }

    private void dismissAlert()
    {
        if (alertDialog != null)
        {
            alertDialog.dismiss();

        }
    }

    final void dismissProgress()
    {
        if (progressDialog != null)
        {

            progressDialog.dismiss();
        }
    }

    private void showFragment(Fragment fragment)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // replace removes the previous page fragment, so only one page is present in the container
        // at a time.
        ft.replace(R.id.container, fragment);

        // A response may arrive after the state was saved. Fragments are never restored from it:
        // a recreated activity rebuilds the page from the stored CRes.
        ft.commitAllowingStateLoss();
    }

    private void finishWithRuntimeError(String code, String detail)
    {
        Intent intent = new Intent("challengesFinished");
        intent.putExtra("result", TransactionStatus.RUNTIME_ERROR.toString());
        intent.putExtra("error_code", code);
        intent.putExtra("msg", detail);
        LocalBroadcastManager.getInstance(ChallengeFlowActivity.this).sendBroadcast(intent);
        finish();
    }

    private void finishWithProtocolError(String code, String message, String detail)
    {
        Intent intent = new Intent("challengesFinished");
        intent.putExtra("result", TransactionStatus.PROTOCOL_ERROR.toString());
        intent.putExtra("error_code", code);
        intent.putExtra("msg", message);
        intent.putExtra("detail", detail);
        LocalBroadcastManager.getInstance(ChallengeFlowActivity.this).sendBroadcast(intent);
        finish();
    }

    /**
     * Joins the values with ", ", for example [a, b, c] gives "a, b, c". An empty collection gives
     * "".
     */
    @NonNull
    private String joinValues(Collection<String> collection)
    {
        StringBuilder sb = new StringBuilder();

        for (Iterator<String> i = collection.iterator(); i.hasNext();)
        {
            sb.append(i.next());
            if (i.hasNext())
            {
                sb.append(", ");
            }
        }

        return sb.toString();
    }

    /**
     * The expected page index must equal the ACS counter. Example: index 2 with counter 2 passes
     * and the index becomes 3, while counter 3 throws and the index stays 2.
     */
    private void verifyCounter(ChallengeResponse response) throws SequenceException
    {
        if (transaction.getPageIndex() != response.getAcsCounter())
        {
            throw new SequenceException();
        }

        transaction.setPageIndex(transaction.getPageIndex() + 1);
    }

    class MessageCallback extends ErrorCallback
    {

        public void onSuccess(String data, String contentType)
        {
            try
            {
                // The result is either a challenge response or an error message, and the message
                // type decides which cast is used below.
                BaseMessage baseMessage = ChallengeResponse.parseResponse(data, contentType, transaction);

                final MessageType messageType = baseMessage.getMessageType();

                ValidationResult result = baseMessage.validate(ChallengeFlowActivity.this, transaction);

                if (result.isSuccess())
                {
                    if (messageType == MessageType.C_RES)
                    {

                        // The raw reply is stored before processing, so a recreated activity can
                        // redraw this page. It is stored even if processResponse then reports a
                        // timeout.
                        transaction.setLastResponse(data);
                        processResponse((ChallengeResponse) baseMessage);
                    }

                    else
                    {
                        handleErrorMessage((ErrorResponse) baseMessage);
                    }
                }
                else
                {
                    // On validation failure, the offending key names become the detail. An error
                    // message is posted back unless the received message was itself an error, and
                    // it carries the received message type when that type is known.
                    Error error = result.getError();
                    String detail = joinValues(result.getKeys());

                    finishWithProtocolError(error.getCode(), error.getDescription(), detail);

                    if (messageType != MessageType.ERROR)
                    {
                        ErrorMessage message = ErrorMessage.create(transaction, error, detail);

                        if (messageType != null)
                        {
                            message.setErrorMessageType(messageType.getValue());
                        }
                        AsyncRequests.postResultRequest(message);
                    }
                }
            }
            catch (DecryptionException | SequenceException ex)
            {
                // Decryption failures and counter mismatches are both reported as a data
                // decryption failure.
                final Error error = Error.DATA_DECRYPTION_FAILURE;
                finishWithProtocolError(error.getCode(), error.getDescription(), ex.getMessage());
                AsyncRequests.postResultRequest(ErrorMessage.create(transaction, error, ex.getMessage()));
            }
            catch (InvalidResponseException ex)
            {
                final Error error = Error.MESSAGE_NOT_RECOGNISED;
                finishWithRuntimeError(error.getCode(), error.getDescription());
                AsyncRequests.postResultRequest(
                        ErrorMessage.create(transaction, error, getString(R.string.msg_invalid_formatted)));
            }
            catch (Exception ex)
            {
                final Error error = Error.GENERIC_SDK_ERROR;
                reportRuntimeError(error.getCode(), error.getDescription());
                AsyncRequests.postResultRequest(ErrorMessage.create(transaction, error, ex.getMessage()));
            }
            // Every Exception is caught above, so the progress dialog is dismissed after each
            // outcome of handling the reply.
            dismissProgress();
        }

        public void onError(Exception ex)
        {
            dismissProgress();

            // An IOException maps to a connection failure; any other exception maps to a generic
            // SDK error.
            if (ex instanceof IOException)
            {
                final Error error = Error.SYSTEM_CONNECTION_FAILURE;
                reportRuntimeError(error.getCode(), error.getDescription());
                AsyncRequests.postResultRequest(ErrorMessage.create(transaction, error, ex.getMessage()));
            }

            else
            {
                Error error = Error.GENERIC_SDK_ERROR;
                reportRuntimeError(error.getCode(), error.getDescription());
                AsyncRequests.postResultRequest(ErrorMessage.create(transaction, error, ex.getMessage()));
            }
        }
    }

    class ChallengeCallback implements BaseChallengeFragment.ChallengeCallback
    {
        final UIType type;

        ChallengeCallback(UIType type)
        {
            this.type = type;
        }

        @Override
        public void onSubmit(String challengeData)
        {
            // An expired transaction is reported as a timeout, and no request is sent.
            if (transaction.getExpiryTime() < System.currentTimeMillis())
            {
                timeoutHandler.notifyTimeout();
            }

            else
            {
                showProgress();
                ChallengeRequest request = ChallengeRequest.fromSession(transaction);
                // OOB sends only the continue flag and ignores challengeData. HTML input goes into
                // the HTML field, and every other type uses the plain data-entry field.
                if (type == UIType.OOB)
                {
                    request.setOobContinue(true);
                }

                else
                {
                    if (type == UIType.HTML)
                    {
                        request.setChallengeHtmlDataEntry(challengeData);
                    }

                    else
                    {
                        request.setChallengeDataEntry(challengeData);
                    }
                }
                AsyncRequests.postChallengeRequest(request, responseCallback);
            }
        }

        @Override
        public void onResend()
        {
            showProgress();
            ChallengeRequest request = ChallengeRequest.fromSession(transaction);
            // A resend goes through the shared MessageCallback, so its reply is validated and
            // counter-checked like a normal page.
            request.setResendChallenge("Y");
            AsyncRequests.postChallengeRequest(request, responseCallback);
        }
    }

    /**
     * Handles two timeout sources. Transaction expiry ends as TIMEOUT, and a request timeout ends
     * as RUNTIME_ERROR. Both post TRANSACTION_TIMED_OUT to the server.
     */
    class TimeoutHandler
    {
        public void notifyRuntimeTimeout()
        {
            dismissDialogs();
            broadcastStatus(TransactionStatus.RUNTIME_ERROR);
            sendTimeoutError("Timeout occurred!");
        }

        public void notifyTimeout()
        {
            dismissDialogs();
            broadcastStatus(TransactionStatus.TIMEOUT);
            sendTimeoutError(Error.TRANSACTION_TIMED_OUT.getDescription());
        }

        private void sendTimeoutError(String message)
        {
            ErrorMessage error = ErrorMessage.create(transaction, Error.TRANSACTION_TIMED_OUT,
                    message);
            AsyncRequests.postResultRequest(error);
        }

        /**
         * Finishes the activity after broadcasting. Only the RUNTIME_ERROR status adds a message
         * and an error code to the intent.
         */
        private void broadcastStatus(TransactionStatus status)
        {
            Intent intent = new Intent("challengesFinished");
            intent.putExtra("result", status.toString());

            if (status == TransactionStatus.RUNTIME_ERROR)
            {
                intent.putExtra("msg", "Timeout occurred!");
                intent.putExtra("error_code", Error.SYSTEM_CONNECTION_FAILURE);
            }

            LocalBroadcastManager.getInstance(ChallengeFlowActivity.this).sendBroadcast(intent);

            finish();
        }
    }

    /**
     * Gives every request callback the same handling for request timeouts: they are reported as
     * runtime-error timeouts.
     */
    abstract class ErrorCallback implements AsyncRequests.ChallengeCallback
    {
        @Override
        public void onTimeout(Exception ex)
        {
            timeoutHandler.notifyRuntimeTimeout();
        }
    }
}
