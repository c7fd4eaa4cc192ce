package org.garmeza.threeds.core;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Represents a logical 3DS transaction between the end user and the merchant. <br>
 * It encapsulates the entire state of a transaction from its beginning (i.e. when acquired from its factory method)
 * to its end (i.e. when {@link #close()} is called)
 */
public interface Transaction {
    /**
     * Creates the 3DS AReq parameters object that will be used to start the authentication request message.
     * @return Initialized authentication request message
     */
    public AuthenticationRequestParameters getAuthenticationRequestParameters();

    /**
     * <p>Creates and displays a UI challenge to the end user.</p>
     * <p>The {@link Transaction#doChallenge(android.app.Activity, ChallengeParameters, ChallengeStatusReceiver, int)}
     * must be invoked only once for each 3DS transaction.</p>
     *
     * @param currentActivity Android Activity.
     * @param challengeParameters The Challenge parameters which are used to start the user’s authentication session.
     * @param challengeStatusReceiver Receives the Challenge result messages from the 3DS SDK.
     * @param timeOut The maximum amount of time (minutes) to return the transaction status before timing out.
     */
    public void doChallenge(Activity currentActivity,
                            ChallengeParameters challengeParameters,
                            ChallengeStatusReceiver challengeStatusReceiver,
                            int timeOut);
    /**
     * <p>
     * Creates a UI view with a progress dialog to be displayed to the end user to indicate the transaction being processed.
     * </p><p>
     * It is up to the calling application to ensure the progress view is properly dismissed.
     * </p>
     * @param currentActivity The current activity.
     * @return A progress dialog indicating that the transaction processing is taking place.
     */
    public ProgressDialog getProgressView(Activity currentActivity);

    /**
     * <p>Properly disposes all view and internal structures that lead to this Transaction creation.</p>
     */
    public void close();
}
