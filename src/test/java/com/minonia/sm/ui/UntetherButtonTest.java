/*
 * Robolectric tests of the untether button and the PDANet check. The tethering shadow's static
 * lists give the button something to untether, and the ADB_ENABLED secure setting shows whether
 * the PDANet check ran: it is set to 1 first, and a live loopback connection on port 8738 must
 * switch it to 0. The other tests cover the cases where nothing is tethered and where untether
 * throws, and the case where the 8738 connection appears deep in the netstat output.
 */
package com.minonia.sm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import com.minonia.sm.R;
import com.minonia.sm.stubs.ShadowTetheringConnectivityManager;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UntetherButtonTest {

    @Test
    public void buttonUntethersAndOkRefreshes() throws Exception {
        ShadowTetheringConnectivityManager.setTetherableIfaces("rndis0");
        ShadowTetheringConnectivityManager.setTetheredIfaces("rndis0");
        UntetherActivity activity = Robolectric.setupActivity(UntetherActivity.class);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);

        // A real connected pair on port 8738 stays open only for the click, so the PDANet check
        // must run inside performClick, before the try closes the sockets.
        try (ServerSocket pdaNet = new ServerSocket(8738); Socket client = new Socket("127.0.0.1", 8738);
                Socket accepted = pdaNet.accept()) {
            activity.findViewById(R.id.untherBtn).performClick();
        }

        assertEquals(0, ShadowTetheringConnectivityManager.getTetheredCount());
        // The default of 1 makes a missing setting fail here, so this passes only if the code
        // wrote 0.
        assertEquals(0, Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.ADB_ENABLED, 1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tethering Turned Off Successfully", shadowOf(dialog).getMessage());
        // The neutral button only queues the refresh; idling the main looper runs it before the
        // tethered list is read.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView tethered = activity.findViewById(R.id.tetheredLV);
        assertEquals("None", tethered.getAdapter().getItem(0));
    }

    @Test
    public void nothingTetheredShowsNoDialog() {
        // Nothing is set on the tethering shadow here, so the click finds no tethered interface
        // and must open no dialog.
        UntetherActivity activity = Robolectric.setupActivity(UntetherActivity.class);
        activity.findViewById(R.id.untherBtn).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A device that refuses the untether call, as it does an app without the right to tether. */
    @Implements(ConnectivityManager.class)
    public static class RefusingConnectivityManager extends ShadowTetheringConnectivityManager {
        @Implementation
        @Override
        protected int untether(String iface) {
            // Throwing in place of returning a code means this test passes only if the activity
            // catches the exception, since otherwise it would leave performClick.
            throw new SecurityException("untether refused");
        }
    }

    @Test
    @Config(shadows = RefusingConnectivityManager.class)
    public void refusedUntetherShowsNoSuccess() {
        ShadowTetheringConnectivityManager.setTetheredIfaces("rndis0");
        try {
            UntetherActivity activity = Robolectric.setupActivity(UntetherActivity.class);
            activity.findViewById(R.id.untherBtn).performClick();
            // The refused call leaves rndis0 in the tethered list, so the count stays 1.
            assertEquals(1, ShadowTetheringConnectivityManager.getTetheredCount());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // Clears the static lists so the rndis0 left tethered does not leak into later tests.
            ShadowTetheringConnectivityManager.reset();
        }
    }

    @Test
    public void pdaNetPortIsFoundBeyondTheFirstThousandBytes() throws Exception {
        UntetherActivity activity = Robolectric.setupActivity(UntetherActivity.class);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        // Collects every channel as it opens, so the finally block closes all of them even when a
        // later step throws.
        List<Closeable> sockets = new ArrayList<>();
        try (ServerSocketChannel v4 = ServerSocketChannel.open(StandardProtocolFamily.INET);
                ServerSocketChannel pdaNet = ServerSocketChannel.open(StandardProtocolFamily.INET6)) {
            // Port 0 lets the system pick a free port for the filler connections.
            v4.bind(new InetSocketAddress("127.0.0.1", 0));
            // Each pass adds two connected IPv4 sockets, the client and the accepted one. Ten
            // passes give twenty netstat lines ahead of the 8738 line, pushing it past the first
            // thousand bytes of output.
            for (int i = 0; i < 10; i++) { // netstat lists these IPv4 connections before the IPv6 ones
                SocketChannel client = SocketChannel.open(StandardProtocolFamily.INET);
                sockets.add(client);
                client.connect(v4.getLocalAddress());
                sockets.add(v4.accept());
            }
            // SO_REUSEADDR lets the bind to 8738 succeed even while an earlier connection on that
            // port is still in TIME_WAIT.
            pdaNet.setOption(StandardSocketOptions.SO_REUSEADDR, true).bind(new InetSocketAddress("::1", 8738));
            sockets.add(SocketChannel.open(new InetSocketAddress("::1", 8738)));
            sockets.add(pdaNet.accept());
            // Calls the check directly, without a click, while the IPv6 connection on 8738 is
            // open.
            activity.checkDisablePdaNetTethering();
        } finally {
            for (Closeable s : sockets) {
                s.close();
            }
        }
        assertEquals(0, Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.ADB_ENABLED, 1));
    }
}
