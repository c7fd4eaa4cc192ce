/*
 * Implements one Transaction. Creating it draws a random transaction id, generates an ephemeral
 * key pair and gathers device info from the service's attribute maps.
 * getAuthenticationRequestParameters encrypts that device data for the directory server and
 * returns it with the id and the public half of the key pair. doChallenge checks the ACS signed
 * content in the challenge parameters, packs the shared state into a TransactionContext, starts
 * ChallengeFlowActivity and reports the outcome to the caller's ChallengeStatusReceiver when a
 * local broadcast arrives. close drops the references to the server, service, key pair and ACS
 * data.
 */
package com.privador.android.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.garmeza.threeds.core.AuthenticationRequestParameters;
import org.garmeza.threeds.core.ChallengeParameters;
import org.garmeza.threeds.core.ChallengeStatusReceiver;
import org.garmeza.threeds.core.CompletionEvent;
import org.garmeza.threeds.core.DirectoryServer;
import org.garmeza.threeds.core.ErrorMessage;
import org.garmeza.threeds.core.ProtocolErrorEvent;
import org.garmeza.threeds.core.RuntimeErrorEvent;
import org.garmeza.threeds.core.Transaction;
import org.garmeza.threeds.core.exceptions.InvalidInputException;
import org.garmeza.threeds.core.exceptions.SDKRuntimeException;

final class ThreeDS2TransactionImpl implements Transaction {

    private static final String TAG = ThreeDS2TransactionImpl.class.getSimpleName();

    private final Logger logger = new Logger(ThreeDS2TransactionImpl.class);

    private DirectoryServer directoryServer;
    private PrivaDor2ServiceImpl service;
    private String transactionId;
    private EphemeralKeyPair ephemeralKeyPair;
    private DeviceInfo deviceInfo;
    private AcsSignedContent acsContent;
    private Context context;

    /**
     * If key generation fails, generateEphemeralKeyPair throws an SDKRuntimeException here, so no
     * transaction object is created.
     */
    ThreeDS2TransactionImpl(DirectoryServer directoryServer, PrivaDor2ServiceImpl service) {
        context = service.getContext();
        transactionId = UUID.randomUUID().toString();
        this.directoryServer = directoryServer;
        this.service = service;
        ephemeralKeyPair = generateEphemeralKeyPair();
        deviceInfo = new DeviceInfo.DeviceInfoBuilder(context, service.getAttributeMaps())
                .build();
    }

    @Override
    public AuthenticationRequestParameters getAuthenticationRequestParameters() {

        String deviceDataPlainText = null;

        // Any failure turning the device info into text becomes an SDKRuntimeException with
        // GENERIC_SDK_ERROR's code.
        try {

            deviceDataPlainText = deviceInfo.toString();

        } catch (Exception e) {
            throw new SDKRuntimeException(
                    service.getContext().getString(R.string.formatting_device_data_error_msg),
                    Error.GENERIC_SDK_ERROR.getCode(), null
            );
        }

        // The plain device data is encrypted with the directory server's id, key id and JWK public
        // key together with this transaction's ephemeral private key. The public JSON of the same
        // key pair goes into the result. Any failure in encryption or in building the result is
        // reported as DEVICE_INFORMATION_ENCRYPTION_FAILURE.
        try {
            return new AuthenticationRequestParameters(
                    transactionId,
                    new CryptoHelper().encryptPayload(
                            deviceDataPlainText,
                            directoryServer.getId(),
                            directoryServer.getPublicKeyId(),
                            directoryServer.getPublicKeyJwk().getBytes(),
                            this.ephemeralKeyPair.getPrivateKey()
                    ),
                    new String(this.ephemeralKeyPair.getPublicKeyJson()),
                    service.getSdkAppId(),
                    PrivaDor2ServiceImpl.SDK_REFERENCE_NUMBER,
                    "2.1.0"
            );
        } catch (Exception e) {
            logger.error("Failed to encrypt device info!", e);
            throw new SDKRuntimeException(
                    service.getContext().getString(R.string.encrypting_device_data_error_msg),
                    Error.DEVICE_INFORMATION_ENCRYPTION_FAILURE.getCode(), null
            );
        }
    }

    @Override
    public void doChallenge(final Activity activity, ChallengeParameters params, final ChallengeStatusReceiver receiver, int timeOut) {

        // Timeouts under 5 minutes are rejected before anything else happens.
        validateTimeout(timeOut);

        // Expiry is an absolute wall-clock time: a timeOut of 5 gives now plus 300000 ms, which is
        // stored in the TransactionContext below.
        long expiryTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(timeOut);

        try {

            // The signature must verify against the directory server's CA certificate, and the
            // verified result is what AcsSignedContent.parse reads.
            acsContent = AcsSignedContent.parse(activity,
                    new CryptoHelper().verifySignature(
                            params.getAcsSignedContent(),
                            directoryServer.getCaCertificatePem().getBytes()
                    )
            );

            // The ACS content must echo the SDK ephemeral public key this transaction sent.
            // Comparing the parsed JSON maps makes member order and spacing irrelevant.
            String returnedSdkEphemPublicKey = acsContent.getSdkEphemPubKey();
            String sentSdkEphemPublicKey = new String(ephemeralKeyPair.getPublicKeyJson());

            // Make sure that keys match...
            if (!jsonMapsEqual(returnedSdkEphemPublicKey, sentSdkEphemPublicKey)) {
                logger.error("Incorrect SdkEphemPubKey received: " + returnedSdkEphemPublicKey);
                logger.error("Incorrect Public Key received: " + sentSdkEphemPublicKey);
                throw new InvalidInputException(activity.getString(R.string.invalid_sdk_ephemeral_public_key));
            }

        } catch (Exception e) {
            // Verification, parse and key-mismatch failures all land here, including the
            // InvalidInputException thrown just above. The receiver gets DATA_DECRYPTION_FAILURE
            // and no challenge activity is started.
            logger.error("AcsSignedContent#parse failed", e);
            receiver.runtimeError(
                    new RuntimeErrorEvent(
                            Error.DATA_DECRYPTION_FAILURE.getCode(),
                            activity.getString(R.string.invalid_signed_content_passed_error_msg)
                    )
            );
            return;
        }

        BroadcastReceiver challengesFinishedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // checkState broadcasts are ignored and leave the receiver registered. Any other
                // broadcast ends with the receiver unregistering itself, which removes both of its
                // filters.
                if ("checkState".equals(intent.getAction())) {
                    return;
                }

                String result = intent.getStringExtra("result");

                // The result extra must name a TransactionStatus constant, because valueOf throws
                // on null or on any other string.
                TransactionStatus status = TransactionStatus.valueOf(result);

                if (status == TransactionStatus.AUTHENTICATED ||
                        status == TransactionStatus.NOT_AUTHENTICATED) {

                    // Both the authenticated and the not-authenticated outcome complete the
                    // transaction, passing the status's value.
                    CompletionEvent completionEvent = new CompletionEvent(transactionId, status.getValue());
                    receiver.completed(completionEvent);

                } else if (status == TransactionStatus.CANCELLED) {

                    receiver.cancelled();

                } else if (status == TransactionStatus.PROTOCOL_ERROR) {

                    String errorCode = intent.getStringExtra("error_code");
                    String errorMessage = intent.getStringExtra("msg");
                    String errorDetail = intent.getStringExtra("detail");

                    ErrorMessage message = new ErrorMessage(
                            transactionId,
                            errorCode,
                            errorMessage,
                            errorDetail
                    );

                    ProtocolErrorEvent protocolErrorEvent = new ProtocolErrorEvent(transactionId, message);
                    receiver.protocolError(protocolErrorEvent);

                } else if (status == TransactionStatus.RUNTIME_ERROR) {

                    String errorCode = intent.getStringExtra("error_code");
                    String errorMessage = intent.getStringExtra("msg");
                    RuntimeErrorEvent runtimeErrorEvent = new RuntimeErrorEvent(errorCode, errorMessage);

                    receiver.runtimeError(runtimeErrorEvent);

                } else if (status == TransactionStatus.TIMEOUT) {

                    receiver.timedout();
                }

                // A status with no branch above still unregisters the receiver without calling any
                // callback.
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
            }
        };

        // The receiver is registered before the activity starts, so a broadcast sent as soon as
        // the flow begins is not missed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(challengesFinishedReceiver,
                new IntentFilter("challengesFinished"));

        LocalBroadcastManager.getInstance(activity).registerReceiver(challengesFinishedReceiver,
                new IntentFilter("checkState"));

        Intent intent = new Intent(activity, ChallengeFlowActivity.class);

        TransactionContext txContext = new TransactionContext();
        txContext.setChallengeParameters(params);
        txContext.setSdkTransactionId(transactionId);
        txContext.setUiCustomization(service.getUiCustomization());
        txContext.setExpiryTime(expiryTime);
        txContext.setEphemeralKeyPair(ephemeralKeyPair);
        txContext.setAcsEphemPubKey(acsContent.getAcsEphemPubKey());
        txContext.setAcsUrl(acsContent.getAcsUrl());
        String isEnabledVal = service.getConfigParameters().getParamValue(
                "com.privador.demo.demo_group",
                "screen_protection_key"
        );
        // Protection is off only in a debuggable build whose config value exists and does not
        // parse as true. For example, a debug build with "false" disables it, while a release
        // build with "false" keeps it on.
        txContext.setScreenProtectionEnabled(
                isReleaseBuild() ||
                        isEnabledVal == null ||
                        Boolean.parseBoolean(isEnabledVal)
        );

        // The context is serialized into the extra; transient images do not travel with it.
        intent.putExtra("transactionContext", txContext);
        activity.startActivity(intent);
    }

    @Override
    public ProgressDialog getProgressView(final Activity activity) {
        // Returns an indeterminate dialog that cannot be cancelled, without showing it.
        ProgressDialog progressDialog = new ProgressDialogView(activity);
        progressDialog.setMessage(activity.getString(R.string.threeds_progress_dialog_msg));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    @Override
    public void close() {
        // Only these references are cleared; context and deviceInfo are kept, and later calls that
        // need a cleared field will find it null.
        transactionId = null;
        directoryServer = null;
        service = null;
        ephemeralKeyPair = null;
        acsContent = null;
    }

    private boolean isReleaseBuild() {
        // True when the FLAG_DEBUGGABLE bit in the host app's flags is clear.
        return (0 == (context.getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    private EphemeralKeyPair generateEphemeralKeyPair() {

        try {
            return new CryptoHelper().generateEphemeralKeys();

        } catch (Exception e) {

            // Wraps any key generation failure under DEVICE_INFORMATION_ENCRYPTION_FAILURE and
            // keeps it as the cause.
            throw new SDKRuntimeException(
                    Error.DEVICE_INFORMATION_ENCRYPTION_FAILURE.getDescription(),
                    Error.DEVICE_INFORMATION_ENCRYPTION_FAILURE.getCode(),
                    e
            );
        }
    }

    private void validateTimeout(int timeout) {
        // The unit is minutes: 4 is rejected and 5 is accepted.
        if (timeout < 5) {
            throw new InvalidInputException("Timeout interval of less than 5 minutes", null);
        }
    }

    private boolean jsonMapsEqual(String json1, String json2) {
        // Both strings are read as string-to-string maps, so two keys with the same members in a
        // different order compare equal.
        Map ephemPubKey1 = new Gson().fromJson(json1, new TypeToken<Map<String, String>>(){}.getType());
        Map ephemPubKey2 = new Gson().fromJson(json2, new TypeToken<Map<String, String>>(){}.getType());
        return ephemPubKey1.equals(ephemPubKey2);
    }
}
