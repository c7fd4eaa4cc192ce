/*
 * Collects device attributes off the main thread and hands the outcome back on the main thread.
 * Each call to fetchAttributes starts a new thread that runs the attribute manager. The thread
 * wraps either the list or the thrown exception in a Runnable and posts it to a Handler on the
 * main Looper, so the callback gets exactly one of onSuccess or onError on that thread.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

class AttributeFetcher {

    private Context context;

    AttributeFetcher(Context context) {
        this.context = context;
    }

    void fetchAttributes(final Callback callback) {
        // Created on the calling thread before the worker starts; only collectAttributes runs on
        // the worker.
        final DefaultAttributeManager manager = new DefaultAttributeManager(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable targetRunnable;
                try {
                    List<Attribute> attributes = manager.collectAttributes(context);
                    targetRunnable = new SuccessRunnable(attributes, callback);
                } catch (Exception exc) {
                    targetRunnable = new ErrorRunnable(exc, callback);
                }
                createHandler(Looper.getMainLooper()).post(targetRunnable);
            }
        }).start();
    }

    /**
     * Overridable, so a subclass can supply its own Handler for posting the result.
     */
    protected Handler createHandler(Looper mainLooper) {
        return new Handler(mainLooper);
    }

    static class ErrorRunnable implements Runnable {

        private final Exception exc;

        private final Callback callback;

        ErrorRunnable(Exception exc, Callback callback) {
            this.exc = exc;
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.onError(exc);
        }
    }

    static class SuccessRunnable implements Runnable {

        private final List<Attribute> attributes;

        private final Callback callback;

        SuccessRunnable(List<Attribute> attributes, Callback callback) {
            this.attributes = attributes;
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.onSuccess(attributes);
        }
    }

    interface Callback {

        void onSuccess(List<Attribute> attributes);

        void onError(Exception exc);
    }
}
