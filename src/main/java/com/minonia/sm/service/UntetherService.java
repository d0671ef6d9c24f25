/*
 * Routes each start request by its INTENT_ACTION extra. CONFIG_ALARM_EXPIRED goes to the
 * ConfigurationManager singleton, and any other non-null intent goes to TetherManager. onCreate
 * has to run before any start, since it sets tetherManager, applies the USB debugging mode and
 * calls handleEvent(null) on the configuration manager.
 */
package com.minonia.sm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.minonia.sm.config.ConfigConstants;
import com.minonia.sm.config.ConfigurationManager;
import com.minonia.sm.tether.TetherManager;

/**
 * Background service that hands the forwarded broadcasts to TetherManager and the configuration
 * alarm to ConfigurationManager.
 */
public class UntetherService extends Service {

    private TetherManager tetherManager;

    @Override
    public void onCreate() {
        super.onCreate();
        tetherManager = TetherManager.getInstance(this);
        tetherManager.setUsbDebuggingMode();
        ConfigurationManager.getConfigurationManagerInstance(this).handleEvent(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // equals is called on the constant, so an intent that lacks the extra goes to
            // TetherManager rather than throwing.
            if (ConfigConstants.CONFIG_ALARM_EXPIRED.equals(intent.getStringExtra("INTENT_ACTION"))) {
                ConfigurationManager.getConfigurationManagerInstance(this).handleEvent(intent);
            } else {
                tetherManager.handleServiceIntent(intent);
            }
        }
        // START_STICKY has Android recreate the service after a kill, and such a restart can
        // deliver a null intent, which the check above skips.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        tetherManager.unregisterObservers();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
