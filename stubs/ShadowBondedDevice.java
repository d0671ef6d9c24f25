/*
 * Stand-in for the device's Bluetooth bonding: removeBond() unpairs the device, as the device does.
 */
package com.minonia.sm.stubs;

import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowBondedDevice extends ShadowBluetoothDevice {

    @Implementation
    protected boolean removeBond() {
        setBondState(BluetoothDevice.BOND_NONE);
        return true;
    }
}
