/*
 * Shows TetherPromptActivity with the served TetheringPrompt item and checks the dialog and each
 * answer. The first test maps button texts onto dialog buttons and shows that with no text left
 * the activity finishes without a dialog. The second reaches the prompt through tether broadcasts
 * and follows the negative, back and neutral answers to a dialer, an sm:null broadcast and a stop
 * of UntetherService.
 */
package com.minonia.sm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.minonia.sm.TestApp;
import com.minonia.sm.config.Configuration;
import com.minonia.sm.service.UntetherService;
import com.minonia.sm.stubs.ShadowTetheringConnectivityManager;
import com.minonia.sm.tether.ConfigurationHandler;
import com.minonia.sm.utility.ItemValue;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TetherPromptTest {
    @Rule
    public TestApp.Scope scope = new TestApp.Scope();

    private static AlertDialog show(Intent intent) {
        Robolectric.buildActivity(TetherPromptActivity.class, intent).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void promptShowsTheConfiguredButtons() throws Exception {
        Configuration config = TestApp.configuration();
        // Registers the downloaded configuration with the handler, where the activity reads it.
        ConfigurationHandler.getInstance(config, TestApp.app());
        AlertDialog dialog = show(new Intent());

        // The two configured texts land on the negative and neutral buttons, and showing the
        // prompt stores PROMPT_DISPLAY_TIME.
        assertEquals("Tethering is not allowed", shadowOf(dialog).getTitle());
        assertEquals("Call us", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertTrue(TestApp.app().getSharedPreferences("SM_APP", 0).getLong(TetherPromptActivity.PROMPT_DISPLAY_TIME, 0) > 0);

        ArrayList<ItemValue> values = config.getConfigurationItem("TetheringPrompt").getValue();
        // The list is the handler's own, so adding button3text fills the positive button on the
        // next show with no new parse.
        values.add(new ItemValue("Later", "button3text"));
        assertEquals("Later", show(new Intent()).getButton(DialogInterface.BUTTON_POSITIVE).getText());

        values.removeIf(v -> v.getDivid().endsWith("text"));
        ShadowAlertDialog.reset();
        // With every text value removed, the activity finishes during setup and creates no dialog.
        assertTrue(Robolectric.buildActivity(TetherPromptActivity.class).setup().get().isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void answersGoToTetherManager() throws Exception {
        ServiceController<UntetherService> service = TestApp.service();
        Intent prompt = null;
        // Each tether broadcast starts a prompt, and only the last prompt intent is kept for
        // showing.
        for (int i = 0; i < 2; i++) { // two prompts before the answer
            ShadowTetheringConnectivityManager.setTetheredIfaces("rndis0");
            TestApp.deliver(service, new Intent(ConnectivityManager.ACTION_TETHER_STATE_CHANGED));
            assertTrue(TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null, 15000));
            prompt = shadowOf(TestApp.app()).getNextStartedActivity();
            assertEquals(TetherPromptActivity.class.getName(), prompt.getComponent().getClassName());
        }

        // The negative button's action starts exactly one dialer with the configured tel: number.
        show(prompt).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:18005550100", dial.getDataString());
        assertNull("one answer, one dialer", shadowOf(TestApp.app()).getNextStartedActivity());

        // within LocalIgnoreTetheringTimeout, no second prompt
        ShadowTetheringConnectivityManager.setTetheredIfaces("rndis0");
        TestApp.deliver(service, new Intent(ConnectivityManager.ACTION_TETHER_STATE_CHANGED));
        // Untethering still happens, but inside LocalIgnoreTetheringTimeout no prompt starts. The
        // short sleep gives a late prompt time to appear before the null check.
        assertTrue(TestApp.waitFor(() -> ShadowTetheringConnectivityManager.getTetheredCount() == 0, 15000));
        Thread.sleep(500);
        assertNull(shadowOf(TestApp.app()).getNextStartedActivity());

        // the back key sends button1's "sm:null": nothing starts
        show(prompt).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sm:null", shadowOf(TestApp.app()).getBroadcastIntents().get(shadowOf(TestApp.app()).getBroadcastIntents().size() - 1).getDataString());
        assertNull(shadowOf(TestApp.app()).getNextStartedActivity());

        ArrayList<ItemValue> values = TestApp.configuration().getConfigurationItem("TetheringPrompt").getValue();
        // The neutral button fires button1's action, so swapping in sm:stop_app makes it stop
        // UntetherService.
        values.replaceAll(v -> "button1action".equals(v.getDivid()) ? new ItemValue("sm:stop_app", "button1action") : v);
        show(prompt).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UntetherService.class.getName(), shadowOf(TestApp.app()).getNextStoppedService().getComponent().getClassName());
    }
}
