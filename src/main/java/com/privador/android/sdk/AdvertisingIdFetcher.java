package com.privador.android.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetch advertising id from google play api.
 */
final class AdvertisingIdFetcher {
    private static final Logger LOG = new Logger(AdvertisingIdFetcher.class);

    /**
     * Blocks until an id is read, so it must not run on the main thread. The Google client result
     * is used when it has one; otherwise the binder path is tried. A failure on the binder path
     * reaches the caller as an undeclared IOException.
     */
    AdvertisingIdResult fetchAdvertisingId(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // We cannot perform a work in a main thread
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        AdvertisingIdResult result = null;
        // The client library is tried only when Play services reports SUCCESS. Any other status
        // goes straight to the binder path.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            // Try to use google API first
            result = fetchViaGoogleApi(context);
        }

        if (result == null) {
            // Fall back to the play services binder approach if google API gave no result.
            result = fetchViaPlayServices(context);
        }

        return result;
    }

    private AdvertisingIdResult fetchViaGoogleApi(Context context) {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // A missing info object or a null id yields null, which makes fetchAdvertisingId fall
            // back to the binder path.
            return adInfo != null && adInfo.getId() != null ? new AdvertisingIdResult(adInfo.getId()) : null;
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            LOG.logDebugWithError("Cant get advertising ID wit google API", e);
        } catch (IOException e) {
            // The IOException is rethrown without being declared, so it skips the fallback and
            // reaches the caller of fetchAdvertisingId.
            throw rethrowUnchecked(e);
        }
        return null;
    }

    /**
     * Fetches the advertising id directly from the play services binder.
     */
    private AdvertisingIdResult fetchViaPlayServices(Context context) {
        try {
            // check if google play is installed
            try {
                // Flags 0 asks for no extra package details. Only the presence of the package
                // matters.
                context.getPackageManager().getPackageInfo("com.android.vending", 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IOException("Google Play not found");
            }

            ServiceBinderWaiter service = new ServiceBinderWaiter();
            final Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            try {
                if (context.bindService(intent, service, Context.BIND_AUTO_CREATE)) {
                    // making proxy to speak with binder instance. (without any bindings code)
                    AdvertisingIdServiceProxy proxy = new AdvertisingIdServiceProxy(service.takeBinder());
                    String advertisingId = proxy.readAdvertisingId();
                    return new AdvertisingIdResult(advertisingId);
                } else {
                    LOG.logDebug("Can't bind to service for getting advertising ID");
                }
            } catch (InterruptedException | RemoteException e) {
                throw new IOException("Problem during connection to Google Play", e);
            } finally {
                // Runs on every exit from the try: after a successful read, after a failure, and
                // when bindService returned false.
                context.unbindService(service);
            }
            // Reached only when bindService returned false.
            throw new IOException("Google Play connection failed");
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Throws the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the checked exception is thrown unchanged. The
        // RuntimeException return type lets callers write "throw rethrowUnchecked(e)" so the
        // branch ends for the compiler.
        throw (T) thrown;
    }

    /**
     * Talks to the advertising id service binder directly instead of using AIDL files.
     */
    private static final class AdvertisingIdServiceProxy implements IInterface {
        private IBinder binder;

        public AdvertisingIdServiceProxy(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        /**
         * Method speaks with binder to obtain advertising id.
         */
        public String readAdvertisingId() throws RemoteException {
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try {
                // The token must match the interface descriptor that the remote service checks
                // before it handles transaction 1.
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                binder.transact(1 /* transaction code to get Advertising id*/, data, reply, 0);
                // Rethrows any exception the service wrote into the reply before the string is
                // read.
                reply.readException();
                return reply.readString();
            } finally {
                // Both parcels are recycled even when transact throws.
                reply.recycle();
                data.recycle();
            }
        }


    }

    /**
     * Wait for Binder instance from service.
     */
    private static final class ServiceBinderWaiter implements ServiceConnection {
        /**
         * Capacity 1: a second put blocks until the first binder has been taken.
         */
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);
        private AtomicBoolean bindingConsumed = new AtomicBoolean(false);

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                binderQueue.put(iBinder);
            } catch (InterruptedException e) {
                LOG.logDebugWithError("Can't put service to queue", e);
            }
        }

        /**
         * This service is used only for getting one time advertising id.
         * Therefore we do not care about disconnection.
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            //do nothing
        }

        public IBinder takeBinder() throws InterruptedException {
            if (bindingConsumed.compareAndSet(true, true)) {
                throw new IllegalStateException("Binder already consumed");
            }
            // Blocks the calling thread until the service connects.
            return binderQueue.take();
        }
    }

    /**
     * POJO to store advertising id
     */
    static final class AdvertisingIdResult {
        private final String id;

        AdvertisingIdResult(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
