/*
 * The starter: Robolectric plays the Android device here. It does the host's part only: grants
 * the manifest's permissions, starts the scope server stand-in on stubs/scope, lets the device's
 * tethering stand-in report rndis0 and wlan0 (rndis0 tethered), launches UntetherActivity,
 * starts the UntetherService it asks for, and prints what the screen shows.
 * Run: mvn -q test -Dtest=AppStarter
 */
package com.minonia.sm.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.minonia.sm.R;
import com.minonia.sm.config.ConfigConstants;
import com.minonia.sm.config.ConfigurationManager;
import com.minonia.sm.service.UntetherService;
import com.minonia.sm.ui.UntetherActivity;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStarter {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        grantPermissions(app);
        ScopeServer server = new ScopeServer(0, Paths.get("stubs/scope").toAbsolutePath());
        ConfigConstants.PostURL = "http://127.0.0.1:" + server.port() + "/gateway/rest/retrievescope";
        ShadowTetheringConnectivityManager.setTetherableIfaces("rndis0", "wlan0");
        ShadowTetheringConnectivityManager.setTetheredIfaces("rndis0");

        UntetherActivity activity = Robolectric.setupActivity(UntetherActivity.class);
        Intent service = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(UntetherService.class, service).create().startCommand(0, 1);
        Thread download = ReflectionHelpers.getField(ConfigurationManager.getConfigurationManagerInstance(app), "downloadThread");
        download.join(60000);

        System.out.println("==== SmartMobility ====");
        System.out.println("Tetherable: " + items(activity.findViewById(R.id.tetherableLV)));
        System.out.println("Tethered:   " + items(activity.findViewById(R.id.tetheredLV)));
        System.out.println("Button:     [" + ((Button) activity.findViewById(R.id.untherBtn)).getText() + "]");
        System.out.println("Policy:     downloaded from " + ConfigConstants.PostURL);
        server.stop();
    }

    /** Grants the manifest's permissions, as Android does at install; Robolectric grants none. */
    public static void grantPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.READ_PHONE_STATE);
    }

    private static String items(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            sb.append(i == 0 ? "" : ", ").append(adapter.getItem(i));
        }
        return sb.toString();
    }
}
