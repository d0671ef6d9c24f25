/*
 * Relays each received broadcast to UntetherService, logging every extra first and copying all
 * extras into the service intent together with the action under INTENT_ACTION.
 */
package com.minonia.sm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.minonia.sm.service.UntetherService;

import java.util.Iterator;
import java.util.Set;

/**
 * 
 * System side broadcast receiver that forwards tether events, with their extras, to the UntetherService.
 */
public class TetherReceiver extends BroadcastReceiver {

    public static final String[] tetherPkg = new String[] { "com.pdanet", "com.proxoid", "com.mstream.et" };

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored, so no service start is issued.
        if (intent == null) {
            return;
        }

        System.out.println("77777788888Tether Receiver 19" + intent.getAction());
        final Bundle bl = intent.getExtras();
        if (bl != null) {
            Set<String> s = bl.keySet();
            Iterator<String> i = s.iterator();
            while (i.hasNext()) {
                String key = i.next();
                System.out.println("Untether--------- key=" + key + ", val=" + bl.get(key));
            }

            System.out.println("------------ TetherReceiver called");
        }

        // Extras are copied only when present. putExtras runs after putExtra, so an incoming extra
        // named INTENT_ACTION would replace the action value.
        if (bl == null) {
            context.startService(new Intent(context, UntetherService.class).putExtra("INTENT_ACTION",
                intent.getAction()));
        } else {
            context.startService(new Intent(context, UntetherService.class).putExtra("INTENT_ACTION",
                intent.getAction()).putExtras(bl));
        }
    }
}
