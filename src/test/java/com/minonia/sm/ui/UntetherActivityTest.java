/*
 * Robolectric test that launching UntetherActivity fills its two lists from the interfaces the
 * tethering shadow reports and starts UntetherService.
 */
package com.minonia.sm.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.minonia.sm.R;
import com.minonia.sm.TestApp;
import com.minonia.sm.service.UntetherService;
import com.minonia.sm.stubs.ShadowTetheringConnectivityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UntetherActivityTest {
    @Rule
    public TestApp.Scope scope = new TestApp.Scope();

    @Test
    public void screenListsInterfacesAndStartsTheService() {
        // Only the tetherable list is set here, so the tethered list holds whatever the shadow
        // has, which this test expects to be empty.
        ShadowTetheringConnectivityManager.setTetherableIfaces("rndis0", "wlan0");
        UntetherActivity activity = Robolectric.setupActivity(UntetherActivity.class);

        ListView tetherable = activity.findViewById(R.id.tetherableLV);
        assertEquals(2, tetherable.getAdapter().getCount());
        assertEquals("wlan0", tetherable.getAdapter().getItem(1));
        ListView tethered = activity.findViewById(R.id.tetheredLV);
        // With no tethered interface, the tethered list still holds one entry, the text "None",
        // rather than being empty.
        assertEquals(1, tethered.getAdapter().getCount());
        assertEquals("None", tethered.getAdapter().getItem(0));
        // Takes the first service intent the activity started during setup; only its component
        // class is checked.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(UntetherService.class.getName(), started.getComponent().getClassName());
    }
}
