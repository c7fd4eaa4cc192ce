/*
 * Wraps a PrivaDor2ServiceImpl created in the constructor and controls access to it. initialize
 * installs a wrapping callback that sets an initialized flag on success before forwarding to the
 * caller's callback, then starts the service. getThreeDSService refuses to hand out the service
 * until that flag is set.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.garmeza.threeds.core.ConfigParameters;
import org.garmeza.threeds.core.ThreeDS2Service;
import org.garmeza.threeds.core.exceptions.SDKNotInitializedException;
import org.garmeza.threeds.core.ui.UiCustomization;

public final class NdsThreeDSSDK {

    /**
     * Set to true only by the wrapped success callback; nothing in this class resets it.
     */
    private boolean initialized = false;

    private final Context context;
    private final ConfigParameters configParameters;
    private final String locale;
    private final UiCustomization uiCustomization;
    private final PrivaDor2ServiceImpl service;

    public NdsThreeDSSDK(@NonNull Context context,
                         @NonNull ConfigParameters configParameters,
                         @Nullable String locale,
                         @Nullable UiCustomization uiCustomization) {
        this.context = context;
        this.configParameters = configParameters;
        this.locale = locale;
        this.uiCustomization = uiCustomization;
        this.service = new PrivaDor2ServiceImpl();
    }

    public void initialize(final PrivaDorServiceInitializationCallback callback) {
        // The wrapper is installed before service.initialize runs, so any success reported through
        // it sets the flag. A null caller callback is tolerated.
        this.service.setInitializationCallback(new PrivaDorServiceInitializationCallback() {
            @Override
            public void onSuccess() {
                initialized = true;
                if(callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(Exception ex) {
                if(callback != null) {
                    callback.onError(ex);
                }
            }
        });
        // An exception thrown directly by initialize goes to the caller's onError, and the flag
        // stays false.
        try
        {
            service.initialize(context, configParameters, locale, uiCustomization);
        } catch (Exception ex) {
            if(callback != null) {
                callback.onError(ex);
            }
        }
    }

    public boolean isServiceInitialized() {
        return this.initialized;
    }

    /**
     * Returns the underlying service once initialization has succeeded.
     *
     * @return service an instance of {@link ThreeDS2Service}
     * @throws SDKNotInitializedException if initialization has not completed successfully
     */
    public ThreeDS2Service getThreeDSService() {
        // Checks the flag set by the wrapped callback, so an error or a pending initialization
        // causes the exception to be thrown.
        if (!initialized) {
            throw new SDKNotInitializedException("ThreeDS Service not initialized", null);
        }
        return this.service;
    }
}
