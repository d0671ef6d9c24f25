/*
 * Forwards each package-change broadcast to UntetherService, passing only the action string under
 * the INTENT_ACTION extra and dropping any other extras.
 */
package com.minonia.sm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.minonia.sm.service.UntetherService;

/**
 *System side broadcast receiver to receive broadcast when a package changes.
 */
public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("------------ PackageReceiver called");
        context.startService(new Intent(context, UntetherService.class).putExtra("INTENT_ACTION",
                intent.getAction()));
    }
}
