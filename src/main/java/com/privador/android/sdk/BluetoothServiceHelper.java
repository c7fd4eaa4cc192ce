/*
 * Returns the BluetoothManager system service of a context, cast from getSystemService.
 */
package com.privador.android.sdk;

import android.bluetooth.BluetoothManager;
import android.content.Context;

final class BluetoothServiceHelper {

    static BluetoothManager getBluetoothManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }
}
