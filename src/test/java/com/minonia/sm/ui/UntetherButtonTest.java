package com.minonia.sm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import com.minonia.sm.R;
import com.minonia.sm.TestApp;
import com.minonia.sm.stubs.ShadowTetheringConnectivityManager;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UntetherButtonTest {

    @Test
    public void buttonUntethersAndOkRefreshes() throws Exception {
        ShadowTetheringConnectivityManager.setTetherableIfaces("rndis0");
        ShadowTetheringConnectivityManager.setTetheredIfaces("rndis0");
        UntetherActivity activity = Robolectric.setupActivity(UntetherActivity.class);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);

        try (ServerSocket pdaNet = new ServerSocket(8738); Socket client = new Socket("127.0.0.1", 8738);
                Socket accepted = pdaNet.accept()) {
            activity.findViewById(R.id.untherBtn).performClick();
        }

        assertEquals(0, ShadowTetheringConnectivityManager.getTetheredCount());
        assertEquals(0, Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.ADB_ENABLED, 1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tethering Turned Off Successfully", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView tethered = activity.findViewById(R.id.tetheredLV);
        assertEquals("None", tethered.getAdapter().getItem(0));
    }

    @Test
    public void nothingTetheredShowsNoDialog() {
        UntetherActivity activity = Robolectric.setupActivity(UntetherActivity.class);
        activity.findViewById(R.id.untherBtn).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
