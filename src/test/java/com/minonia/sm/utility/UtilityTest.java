/*
 * Robolectric tests of Utility. One test reads netstat output for a live loopback connection and
 * checks that its columns land in the right NetstatResult fields. The other checks the order in
 * which device numbers are looked up: emulation keys in Settings.System first, then the
 * TelephonyManager values.
 */
package com.minonia.sm.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.minonia.sm.TestApp;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void netstatLinesBecomeResults() throws Exception {
        ArrayList<NetstatResult> results;
        try (ServerSocket server = new ServerSocket(8738); Socket client = new Socket("127.0.0.1", 8738);
                Socket accepted = server.accept()) {
            // The accepted side never reads these five bytes, so they stay in its receive queue.
            // The 200 ms sleep gives them time to arrive, so netstat reports a Recv-Q of 5 for the
            // socket whose local port is 8738.
            client.getOutputStream().write(new byte[5]);
            Thread.sleep(200);
            results = Utility.getNetstatResult();
        }
        assertTrue(results.stream().anyMatch(r -> r.getPrototype().startsWith("tcp") && "5".equals(r.getRecv_Q())
                && "0".equals(r.getSend_Q()) && r.getLocalAddress().endsWith(":8738") && "ESTABLISHED".equals(r.getState())));
    }

    @Test
    public void deviceNumbersPreferTheEmulationSettings() {
        Context app = TestApp.app();
        // Before any telephony value is set, both lookups give "1111111111".
        assertEquals("1111111111", Utility.getDeviceMDN(app));
        assertEquals("1111111111", Utility.getDeviceIMEI(app));
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("2015550123");
        shadowOf(tm).setDeviceId("490154203237518");
        // Once the telephony shadow has a line number and a device ID, those values are returned.
        assertEquals("2015550123", Utility.getDeviceMDN(app));
        assertEquals("490154203237518", Utility.getDeviceIMEI(app));
        // The Settings.System keys then override the telephony values, even a three-digit IMEI.
        Settings.System.putString(app.getContentResolver(), "f1.emulate.line1Number", "2015550199");
        Settings.System.putString(app.getContentResolver(), "f1.emulate.deviceIMEI", "123");
        assertEquals("2015550199", Utility.getDeviceMDN(app));
        assertEquals("123", Utility.getDeviceIMEI(app));
    }
}
