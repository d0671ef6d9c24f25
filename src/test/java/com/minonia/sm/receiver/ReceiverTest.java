/*
 * Checks that the app's receivers turn broadcasts into explicit starts of UntetherService. Each
 * start carries the original action in INTENT_ACTION and keeps the other extras unchanged.
 */
package com.minonia.sm.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.minonia.sm.TestApp;
import com.minonia.sm.service.UntetherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    @Test
    public void broadcastsReachTheServiceWithTheirExtras() {
        // The call broadcast reaches its receiver through the app's registration, while
        // PackageReceiver is invoked directly.
        TestApp.app().sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL")
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "*8332#"));
        new PackageReceiver().onReceive(TestApp.app(), new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.pdanet")));
        // Idling delivers the queued broadcast only now, so the package start, recorded at once,
        // is taken first.
        shadowOf(Looper.getMainLooper()).idle();

        Intent pkg = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals(Intent.ACTION_PACKAGE_ADDED, pkg.getStringExtra("INTENT_ACTION"));
        Intent call = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals(UntetherService.class.getName(), call.getComponent().getClassName());
        assertEquals("android.intent.action.NEW_OUTGOING_CALL", call.getStringExtra("INTENT_ACTION"));
        assertEquals("*8332#", call.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
    }
}
