package com.privador.android.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;

/**
 * Makes requests to the ACS on a background thread.
 */
final class AsyncRequests {
    private static final String TAG = AsyncRequests.class.getCanonicalName();

    private AsyncRequests() {

    }

    /**
     * Makes an asynchronous challenge request to ACS.
     *
     * @param challengeRequest Contains request body and parameters.
     * @param callback         Contains outcome of request.
     */
    static void postChallengeRequest(final ChallengeRequest challengeRequest,
                                     final ChallengeCallback callback) {

        new AsyncTask<Void, Void, Void>() {
            private final Logger logger = new Logger(AsyncRequests.class);
            String body;
            String contentType;
            Exception error;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String encryptedRequest = challengeRequest.encryptRequest();
                    TlsHttpClient.HttpResponse response =
                            new TlsHttpClient().post(
                                    encryptedRequest, challengeRequest.acsUrl, "application/jose; charset=UTF-8");

                    if (response.body == null) {
                        this.error = new Exception("Error posting challenge request");
                        logger.logErrorWithThrowable("",
                                this.error);
                    } else {

                        body = new String(response.body, StandardCharsets.UTF_8);
                        contentType = response.contentType;
                        logger.logDebug("Success challenge request: " + body);
                        logger.logDebug("Header 'Content-Type': " + contentType);
                    }

                } catch (IOException e) {
                    logger.logDebugWithError("Challenge request failed: ", e);
                    this.error = e;
                } catch (Exception e) {
                    logger.logDebugWithError("Can not make challenge request: ", e);
                    this.error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void avoid) {
                if (error == null) {
                    callback.onSuccess(body, contentType);
                } else if (error instanceof SocketTimeoutException) {
                    callback.onTimeout(error);
                } else {
                    callback.onError(error);
                }
                super.onPostExecute(avoid);
            }

        }.execute();
    }

    /**
     * Makes an asynchronous error request to ACS. The response is ignored.
     *
     * @param errorMessage the error message to send.
     */
    static void postResultRequest(final ErrorMessage errorMessage) {
        new AsyncTask<Void, Void, Void>() {
            private final Logger logger = new Logger(AsyncRequests.class);

            protected Void doInBackground(Void... voids) {
                try {
                    new TlsHttpClient().post(errorMessage.toJson(), errorMessage.acsUrl, "application/JSON; charset=UTF-8");
                } catch (IOException e) {
                    logger.logDebugWithError("Error request failed: ", e);
                } catch (Exception e) {
                    logger.logDebugWithError("Can not make challenge request: ", e);
                }
                return null;
            }
        }.execute();
    }

    static Bitmap downloadBitmap(final String url) throws ExecutionException, InterruptedException {
        return new AsyncTask<Void, Void, Bitmap>() {
            private final Logger logger = new Logger(AsyncRequests.class);
            Bitmap bitmap;

            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    TlsHttpClient.HttpResponse response = new TlsHttpClient().get(url);
                    if (response.success) {
                        bitmap = BitmapFactory.decodeByteArray(
                                response.body, 0, response.body.length);
                    }
                } catch (Exception e) {
                    logger.logErrorWithThrowable("Request failed: ", e);
                }
                return bitmap;
            }
        }.execute().get();
    }

    /**
     * Callback holding response or error data.
     */
    interface ChallengeCallback {
        /**
         * Called when challenge request succeeds.
         *
         * @param body        Represents data returned by ACS.
         * @param contentType Content type of the response.
         */
        void onSuccess(String body, String contentType);

        /**
         * Called when challenge request has timed out.
         *
         * @param e Represents exception generated.
         */
        void onTimeout(Exception e);

        /**
         * Called when error has been encountered in challenge request that is not a timeout.
         *
         * @param e Represents exception generated.
         */
        void onError(Exception e);
    }
}
