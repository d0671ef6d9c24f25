/*
 * Stand-in for the device's Wi-Fi hotspot state, which Robolectric's WifiManager lacks:
 * getWifiApState() returns the state that the host sets (13 is enabled).
 */
package com.minonia.sm.stubs;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowWifiApManager extends ShadowWifiManager {
    private static int apState = 11;

    public static void setWifiApState(int state) {
        apState = state;
    }

    @Implementation
    protected int getWifiApState() {
        return apState;
    }

    @Resetter
    public static void resetApState() {
        apState = 11;
    }
}
