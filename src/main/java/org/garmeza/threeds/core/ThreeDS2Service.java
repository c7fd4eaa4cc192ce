package org.garmeza.threeds.core;

import android.content.Context;

import java.util.List;

import org.garmeza.threeds.core.ui.UiCustomization;

/**
 * <p>Represents the access point for the 3DS secure SDK, and gives access to the following services:
 * <p>The 3DS secure SDK warnings
 * <p>Creating a Transaction object
 */
public interface ThreeDS2Service {

    /**
     * <p>Prepares the 3DS SDK environment for the upcoming transactions.<br>
     * <p><b>Note:</b> Transactions can only be created after the service is successfully initialized.<br>
     *
     * @param context          Android Activity context
     * @param configParameters Application-specific configuration parameters. This configuration parameters can be used
     *                         in order to customize the expected behaviour of the SDK on each run.
     * @param locale           Supported locale string value. For example: “en-US”. If this parameter is null the default
     *                         device locale is used.
     * @param uiCustomization  UI customization.
     */
    void initialize(Context context, ConfigParameters configParameters, String locale, final UiCustomization uiCustomization);

    /**
     * <p>Creates an {@link Transaction} object representing the upcoming transaction between the end user and the merchant.<br>
     * <p><b>Note</b> As long as the Transaction object has been returned, the caller must ensure to call
     * {@link Transaction#close()} before it goes out of scope.
     *
     * @param directoryServerID Directory Server ID.
     * @param messageVersion     3DS Message Version Number.
     * @return 3DS Transaction object.
     */
    Transaction createTransaction(String directoryServerID, String messageVersion);

    /**
     * <p>Performs SDK cleanup and releases all SDK related resource.<br>
     * <p><b>Note:</b> SDK cleanup is not the same as {@link Transaction#close()}.<br>
     * <p>The cleanup also allows the user to re-initialize the SDK cleanly, by performing another call to
     * {@link #initialize(Context, ConfigParameters, String, UiCustomization)}.
     *
     * @param context The Android Activity context.
     */
    void cleanup(Context context);

    /**
     * <p> Get the 3DS Secure SDK current version in semantic format (Major.Minor.Patch).
     *
     * @return SDK version.
     */
    String getSDKVersion();

    /**
     * <p> Provides the warnings relative to the 3DS SDK initialization and environment.
     * A “non empty” warning list implies that the SDK is not operating in ideal conditions; this might affect the
     * expected functionality of the SDK.
     *
     * @return List of Warning objects.
     */
    List<Warning> getWarnings();
}
