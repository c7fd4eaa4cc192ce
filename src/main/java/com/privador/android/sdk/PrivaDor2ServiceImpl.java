/*
 * Implements ThreeDS2Service. initialize first validates each configured directory server's CA
 * certificate and public JWK, then stores the context, the configuration and the result of
 * CustomizationCopier.copyCustomization for the UI customization. It then collects device
 * attributes in the background and reports the outcome through the callback given to
 * setInitializationCallback. Only after attributeMaps is set do createTransaction and getWarnings
 * work. Before that, or after cleanup clears the state, they throw SDKNotInitializedException.
 * Each transaction receives this service, and package code reads the stored state through the
 * getters.
 */
package com.privador.android.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.garmeza.threeds.core.ConfigParameters;
import org.garmeza.threeds.core.DirectoryServer;
import org.garmeza.threeds.core.ThreeDS2Service;
import org.garmeza.threeds.core.Transaction;
import org.garmeza.threeds.core.Warning;
import org.garmeza.threeds.core.exceptions.InvalidInputException;
import org.garmeza.threeds.core.exceptions.SDKNotInitializedException;
import org.garmeza.threeds.core.ui.UiCustomization;

public final class PrivaDor2ServiceImpl implements ThreeDS2Service {

    /**
     * Also returned as the SDK reference number and reused below as the identifier for key
     * derivation.
     */
    static final String SDK_REFERENCE_NUMBER = "3DS_LOA_SDK_PRDR_020100_00001";
    // Party V info of the CReq/CRes key derivation.
    static final String sdkIdentifier = SDK_REFERENCE_NUMBER;
    private static final String SDK_VERSION = "1.0.0";

    /**
     * Must be set before the attribute fetch finishes, because both fetch callbacks call it
     * without a null check.
     */
    private PrivaDorServiceInitializationCallback initializationCallback;
    private Context context;
    private ConfigParameters configParameters;
    private UiCustomization uiCustomization;
    private AttributeMaps attributeMaps;

    void setInitializationCallback(PrivaDorServiceInitializationCallback callback) {
        this.initializationCallback = callback;
    }

    /**
     * A malformed directory server certificate or key throws at once; the attributes are then
     * collected in the background and the callback is told on the main thread.
     */
    @Override
    public void initialize(final Context context, ConfigParameters configParameters, String locale, UiCustomization uiCustomization) {
        // Validation runs before any field is assigned, so a bad certificate or key leaves the
        // earlier state of the service unchanged.
        CryptoHelper cryptoHelper = new CryptoHelper();
        for (DirectoryServer directoryServer : configParameters.getDirectoryServers().values()) {
            cryptoHelper.validateCertificate(directoryServer.getCaCertificatePem());
            cryptoHelper.validateJwk(directoryServer.getPublicKeyJwk());
        }
        this.context = context;
        this.configParameters = configParameters;
        this.uiCustomization = uiCustomization == null ? null : CustomizationCopier.copyCustomization(uiCustomization);
        // onSuccess sets attributeMaps before it notifies the callback, so the callback can call
        // createTransaction right away.
        new AttributeFetcher(context).fetchAttributes(new AttributeFetcher.Callback() {
            @Override
            public void onSuccess(List<Attribute> attributes) {
                attributeMaps = new AttributeMaps(context, attributes);
                initializationCallback.onSuccess();
            }

            @Override
            public void onError(Exception exc) {
                initializationCallback.onError(exc);
            }
        });
    }

    @Override
    public Transaction createTransaction(String directoryServerID, String messageVersion) {
        // The result is discarded. The call only throws if initialization has not finished yet or
        // cleanup has run.
        getAttributeMaps();
        // An id that is not in the configured map throws InvalidInputException, for example
        // "Unknown directory server id: 02".
        DirectoryServer directoryServer = configParameters.getDirectoryServers().get(directoryServerID);
        if (directoryServer == null) {
            throw new InvalidInputException("Unknown directory server id: " + directoryServerID);
        }
        return new ThreeDS2TransactionImpl(directoryServer, this);
    }

    @Override
    public void cleanup(Context context) {
        this.context = null;
        configParameters = null;
        uiCustomization = null;
        attributeMaps = null;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public List<Warning> getWarnings() {
        // A new list is returned, so a caller that changes it leaves the attribute maps untouched.
        return new ArrayList<>(getAttributeMaps().getWarnings().values());
    }

    Context getContext() {
        return context;
    }

    /**
     * Reads the app id through AppIdStore using the context stored by initialize.
     */
    String getSdkAppId() {
        return new AppIdStore(context).getAppId();
    }

    UiCustomization getUiCustomization() {
        return uiCustomization;
    }

    ConfigParameters getConfigParameters() {
        return configParameters;
    }

    /**
     * Set once the attributes are collected, cleared by cleanup; throws before that.
     */
    AttributeMaps getAttributeMaps() {
        if (attributeMaps == null) {
            throw new SDKNotInitializedException("ThreeDS Service not initialized", null);
        }
        return attributeMaps;
    }
}
