/*
 * Shows a configurable prompt dialog with one, two or three buttons, the count taken from
 * ConfigurationHandler's tetherPromptButtonCount. Title, body, button labels and each button's
 * action URI come from ConfigurationHandler.getPromptValue, with fallback defaults. Pressing a
 * button, or Back inside the dialog, broadcasts INTENT_ACTION_DIALOG_CLOSED with that button's
 * action as the intent data, then dismisses the dialog and finishes the activity. Each time the
 * dialog is built, the current time is saved under PROMPT_DISPLAY_TIME in the "SM_APP"
 * preferences.
 */
package com.minonia.sm.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.minonia.sm.tether.ConfigurationHandler;

public class TetherPromptActivity extends Activity{
	
	/**
	 * Action of the broadcast sent when the dialog closes by a button or by Back; receivers read
	 * the chosen action from the intent's data URI.
	 */
	public static final String INTENT_ACTION_DIALOG_CLOSED = "android.minonia.sm.BROADCAST.action.TETHERING_DIALOG_CLOSED";
	public static final String URI_SCHEME = "sm";
	
	/**
	 * Preference key holding the millisecond timestamp of the most recent dialog build.
	 */
	public static final String PROMPT_DISPLAY_TIME = "promptDisplayTime";
	
	/**
	 * Dialog ids passed to showDialog; onCreateDialog switches on them to decide how many buttons
	 * to add.
	 */
	private static final int SINGLE_BUTTON_DIALOG = 1000;
	private static final int DUAL_BUTTON_DIALOG = 2000;
	private static final int TRIPLE_BUTTON_DIALOG = 3000;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("ConfigurationHandler.getInstance().tetherPromptButtonCount()"+ConfigurationHandler.getInstance().tetherPromptButtonCount());
		// A count of 1, 2 or 3 picks the matching dialog and 0 finishes at once; any other count
		// matches no branch, so no dialog is shown and the activity stays open.
		if(ConfigurationHandler.getInstance().tetherPromptButtonCount()==1){
			
			showDialog(SINGLE_BUTTON_DIALOG);
			}
		else if(ConfigurationHandler.getInstance().tetherPromptButtonCount()==2){
			
			
			showDialog(DUAL_BUTTON_DIALOG);
		}
		
		else if(ConfigurationHandler.getInstance().tetherPromptButtonCount()==3){
			showDialog(TRIPLE_BUTTON_DIALOG);	
		}else if(ConfigurationHandler.getInstance().tetherPromptButtonCount()==0){
			
			finish();
		}
		}
		
	
	@Override
	protected Dialog onCreateDialog(int id) {
	 
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ConfigurationHandler.getInstance().getPromptValue("title", "Untitled"))
		.setMessage(ConfigurationHandler.getInstance().getPromptValue("body", "No message Exists ")
		);
		
		// Cases fall through so that higher button counts also add the lower buttons
		switch (id){
			// The cases fall through, so each id adds its own button plus all lower ones; for
			// example DUAL_BUTTON_DIALOG adds the negative (button2) and neutral (button1)
			// buttons, while TRIPLE also adds the positive (button3).
			case TRIPLE_BUTTON_DIALOG:
				builder.setPositiveButton(ConfigurationHandler.getInstance().getPromptValue("button3text", "Close"), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					// The configured action string is parsed as a URI and sent as the intent data;
					// if the key has no value, the default "smnull" is parsed instead.
					sendBroadcast(new Intent().setAction(INTENT_ACTION_DIALOG_CLOSED)
							.setData(Uri.parse(ConfigurationHandler.getInstance().getPromptValue("button3action", "smnull"))));
					dismissDialog(id);
					finish();			
				}
				});		
			
			case DUAL_BUTTON_DIALOG:
				builder.setNegativeButton(ConfigurationHandler.getInstance().getPromptValue("button2text", "Close"), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					sendBroadcast(new Intent().setAction(INTENT_ACTION_DIALOG_CLOSED)
							.setData(Uri.parse(ConfigurationHandler.getInstance().getPromptValue("button2action", "smnull"))));
					dismissDialog(id);
					finish();			
					}
					});
			
			case SINGLE_BUTTON_DIALOG:
				builder.setNeutralButton(ConfigurationHandler.getInstance().getPromptValue("button1text", "Close"), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					sendBroadcast(new Intent().setAction(INTENT_ACTION_DIALOG_CLOSED)
							.setData(Uri.parse(ConfigurationHandler.getInstance().getPromptValue("button1action", "smnull"))));
					dismissDialog(id);
					finish();				
					}
					})
					.create();
			
	
		}
		// Back is handled inside the dialog: on key down it sends button1action, the same action
		// as the neutral button, and closes. Returning true for both the down and up events of
		// Back consumes them, so the dialog's default cancel handling does not run.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
					sendBroadcast(new Intent().setAction(INTENT_ACTION_DIALOG_CLOSED)
							.setData(Uri.parse(ConfigurationHandler.getInstance().getPromptValue("button1action", "smnull"))));
					dismissDialog(id);
					finish();		
                   
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
		// The timestamp is written when onCreateDialog builds the dialog, not when a button is
		// pressed.
		SharedPreferences prefs = getSharedPreferences("SM_APP", Context.MODE_APPEND);
		Editor editor = prefs.edit();
		editor.putLong(PROMPT_DISPLAY_TIME, System.currentTimeMillis());
		editor.commit();
	
		return builder.create();
			
			
	}
	
	/**
	 * Reached only when Back goes to the activity rather than the dialog; it finishes without
	 * sending the closed broadcast.
	 */
	@Override
	public void onBackPressed() {	

		finish();
	}
	
}
