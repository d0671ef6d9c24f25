/*
 * Stand-in for the device's Bluetooth PAN profile: keeps whether PAN tethering is on.
 */
package com.minonia.sm.stubs;

import android.bluetooth.BluetoothPan;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BluetoothPan.class, isInAndroidSdk = false)
public class ShadowBluetoothPan {
    private boolean tetheringOn;

    @Implementation
    protected boolean isTetheringOn() {
        return tetheringOn;
    }

    @Implementation
    protected void setBluetoothTethering(boolean value) {
        tetheringOn = value;
    }
}
