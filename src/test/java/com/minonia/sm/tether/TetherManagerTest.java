/*
 * Runs TetherManager through UntetherService on shadowed Android services and checks each
 * enforcement path: USB and hotspot tethering, mobile data changes, USB charging with a
 * blacklisted app running, a Bluetooth computer on PAN, and a secure-settings change. Each case
 * delivers a broadcast through the app's receiver, then looks for the prompt activity and the
 * effect on tethered interfaces, ADB, Wi-Fi or the bond. The served policy forbids tethering
 * unless allowTethering rewrites it.
 */
package com.minonia.sm.tether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;

import com.minonia.sm.TestApp;
import com.minonia.sm.service.UntetherService;
import com.minonia.sm.stubs.ShadowTetheringConnectivityManager;
import com.minonia.sm.stubs.ShadowWifiApManager;
import com.minonia.sm.ui.TetherPromptActivity;
import com.minonia.sm.utility.ItemValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TetherManagerTest {
    @Rule
    public TestApp.Scope scope = new TestApp.Scope();
    private Context app;

    @Before
    public void setUp() {
        app = TestApp.app();
        // ADB starts enabled so a test can see it turned to 0; adb() reports -1 when the setting
        // is missing.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
    }

    /**
     * Sets the running task list, one task per package with topActivity package.Main, in the order
     * given.
     */
    static void running(String... packages) {
        ActivityManager.RunningTaskInfo[] tasks = new ActivityManager.RunningTaskInfo[packages.length];
        for (int i = 0; i < packages.length; i++) {
            tasks[i] = new ActivityManager.RunningTaskInfo();
            tasks[i].topActivity = new ComponentName(packages[i], packages[i] + ".Main");
        }
        shadowOf((ActivityManager) TestApp.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(tasks));
    }

    /**
     * Polls for up to fifteen seconds. peek leaves the intent queued, so a later get still finds
     * it.
     */
    private boolean prompted() throws InterruptedException {
        return TestApp.waitFor(() -> {
            Intent next = shadowOf(TestApp.app()).peekNextStartedActivity();
            return next != null && TetherPromptActivity.class.getName().equals(next.getComponent().getClassName());
        }, 15000);
    }

    private int adb() {
        return Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.ADB_ENABLED, -1);
    }

    @Test
    public void forbiddenUsbTetheringIsUndone() throws Exception {
        ShadowTetheringConnectivityManager.setTetheredIfaces("rndis0");
        // Under the default policy, tethering on rndis0 ends with a prompt, no tethered interface
        // and ADB off.
        TestApp.deliver(TestApp.service(), new Intent(ConnectivityManager.ACTION_TETHER_STATE_CHANGED));

        assertTrue(prompted());
        assertEquals(0, ShadowTetheringConnectivityManager.getTetheredCount());
        assertEquals(0, adb());
    }

    @Test
    public void allowedUsbTetheringStays() throws Exception {
        scope.allowTethering();
        ShadowTetheringConnectivityManager.setTetheredIfaces("rndis0");
        TestApp.deliver(TestApp.service(), new Intent(ConnectivityManager.ACTION_TETHER_STATE_CHANGED));

        assertTrue(prompted());
        // With tethering allowed, a prompt still shows, but the interface and ADB stay on.
        assertEquals(1, ShadowTetheringConnectivityManager.getTetheredCount());
        assertEquals(1, adb());
    }

    @Test
    public void hotspotPrompts() throws Exception {
        ShadowTetheringConnectivityManager.setTetheredIfaces("wlan0");
        ShadowWifiApManager.setWifiApState(13);
        TestApp.deliver(TestApp.service(), new Intent(ConnectivityManager.ACTION_TETHER_STATE_CHANGED));
        assertTrue(prompted());
    }

    @Test
    public void mobileDataRunsTheSameCheck() throws Exception {
        ShadowTetheringConnectivityManager.setTetheredIfaces("rndis0");
        // A connectivity change takes the same path as a tether-state change and untethers rndis0.
        TestApp.deliver(TestApp.service(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(prompted());
        assertEquals(0, ShadowTetheringConnectivityManager.getTetheredCount());
    }

    @Test
    public void usbChargingWithBlacklistedAppTurnsDebuggingOff() throws Exception {
        running("com.pdanet");
        // The sticky broadcast reports USB power before the service starts, so the power-connected
        // handling sees a USB plug.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        ServiceController<UntetherService> service = TestApp.service();
        TestApp.deliver(service, new Intent(Intent.ACTION_POWER_CONNECTED));

        assertTrue(prompted());
        assertEquals(0, adb());
        TestApp.deliver(service, new Intent(Intent.ACTION_POWER_DISCONNECTED));
        TetherManager tm = TetherManager.getInstance(app);
        // After power is disconnected, stopPolling must turn true. It is set on another thread,
        // hence the wait.
        assertTrue(TestApp.waitFor(() -> tm.stopPolling, 5000));
    }

    @Test
    public void bluetoothComputerLosesPanAndBond() throws Exception {
        running("com.proxoid");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice computer = adapter.getRemoteDevice("00:11:22:33:44:55");
        // BluetoothClass has no public constructor, so reflection builds one with the computer
        // major class.
        shadowOf(computer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.COMPUTER)));
        shadowOf(computer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(computer));
        BluetoothPan pan = Shadow.newInstanceOf(BluetoothPan.class);
        // PAN tethering is on before the service starts, so the ACL connect has to turn it off.
        pan.setBluetoothTethering(true);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.PAN, pan);
        ServiceController<UntetherService> service = TestApp.service();

        TestApp.deliver(service, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        assertTrue(prompted());
        assertFalse(pan.isTetheringOn());
        // The bond is removed after the prompt appears, so the state is polled.
        assertTrue(TestApp.waitFor(() -> computer.getBondState() == BluetoothDevice.BOND_NONE, 5000));
        TestApp.deliver(service, new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        // The single connect and its disconnect leave the ACL counter back at zero.
        assertEquals(0, TetherManager.getInstance(app).aclConnectionCount);
    }

    @Test
    public void settingsChangeTurnsWifiOff() throws Exception {
        running("com.pdanet");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        TestApp.service();
        // ADB is off before the change notice, so the observer reads usbDebuggingState as false.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);

        // The notice is sent from its own thread, and the join bounds how long the test waits for
        // the observer.
        Thread change = new Thread(() -> app.getContentResolver().notifyChange(Settings.Secure.CONTENT_URI, null));
        change.start();
        change.join(15000);
        assertFalse(TetherManager.getInstance(app).usbDebuggingState);
        assertFalse(wifi.isWifiEnabled());
        assertTrue(prompted());
    }

    @Test
    public void blacklistAndInstalledPackages() {
        TetherManager tm = TetherManager.getInstance(app);
        ArrayList<ItemValue> list = new ArrayList<>();
        list.add(null);
        list.add(new ItemValue(null, null));
        list.add(new ItemValue("COM.PdaNet", null));
        running("com.android.settings", "com.pdanet.pro");
        // A list entry matches a running package that starts with it, ignoring case, but not one
        // that only contains it. Null entries and null values are passed over, and a null list
        // gives false.
        assertTrue(tm.compareBlackListWithRunningPackages(list));
        running("org.com.pdanet");
        assertFalse(tm.compareBlackListWithRunningPackages(list));
        assertFalse(tm.compareBlackListWithRunningPackages(null));

        PackageInfo info = new PackageInfo();
        info.packageName = "com.pdanet";
        shadowOf(app.getPackageManager()).installPackage(info);
        ArrayList<ItemValue> installed = new ArrayList<>();
        installed.add(new ItemValue("COM.PDANET", null));
        // The installed check ignores case but needs the whole name: a longer name that merely
        // starts with the installed one is not found.
        assertTrue(tm.checkForPackages(installed));
        installed.set(0, new ItemValue("com.pdanet.pro", null));
        assertFalse(tm.checkForPackages(installed));
    }
}
