/*
 * Stand-in for the device's tethering service, which Robolectric lacks: a shadow of
 * ConnectivityManager holding the tetherable and tethered interface lists. untether(String)
 * takes the interface out of the tethered list, as the device does when it stops tethering it.
 */
package com.minonia.sm.stubs;

import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowTetheringConnectivityManager extends ShadowConnectivityManager {
    private static final List<String> tetherable = new ArrayList<>();
    private static final List<String> tethered = new ArrayList<>();

    public static void setTetherableIfaces(String... ifaces) {
        tetherable.clear();
        tetherable.addAll(Arrays.asList(ifaces));
    }

    public static void setTetheredIfaces(String... ifaces) {
        tethered.clear();
        tethered.addAll(Arrays.asList(ifaces));
    }

    public static int getTetheredCount() {
        synchronized (tethered) {
            return tethered.size();
        }
    }

    @Implementation
    protected String[] getTetherableIfaces() {
        synchronized (tethered) {
            return tetherable.toArray(new String[0]);
        }
    }

    @Implementation
    protected String[] getTetheredIfaces() {
        synchronized (tethered) {
            return tethered.toArray(new String[0]);
        }
    }

    @Implementation
    protected int untether(String iface) {
        synchronized (tethered) {
            return tethered.remove(iface) ? 0 : 1;
        }
    }

    @Resetter
    public static void reset() {
        ShadowConnectivityManager.reset();
        tetherable.clear();
        tethered.clear();
    }
}
