/*
 * Lists the network interfaces the system reports as tetherable and as tethered, and lets the user
 * untether every tethered one with a button. ConnectivityManager's getTetherableIfaces,
 * getTetheredIfaces and untether are called by reflection, using their names, so a lookup failure
 * becomes a null list or a logged exception. After each untether attempt, netstat output is
 * scanned and, when certain port strings appear, ADB is switched off through Settings.Secure. A
 * success dialog rebuilds both lists once dismissed.
 */
package com.minonia.sm.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.minonia.sm.R;
import com.minonia.sm.service.UntetherService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UntetherActivity extends Activity {

	private static String TAG = "UntetherActivity";
	/**
	 * Method names looked up by reflection on the ConnectivityManager instance.
	 */
	private static final String TETHERABLEIFACES = "getTetherableIfaces";
	private static final String TETHEREDIFACES = "getTetheredIfaces";
	private static final String UNTETHER = "untether";

	private ArrayAdapter<String> tetherableAdapter;
	private ArrayAdapter<String> tetheredAdapter;
	private ListView tetheredLV;
	private ListView tetherableLV;
	private Button untetherBtn;

	/**
	 * Set by the button handler and cleared by doUntether when an exception occurs; showMessage
	 * shows its dialog only when this is true.
	 */
	private boolean isUntetherSuccess = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initializeView();
		startService(new Intent(this, UntetherService.class));

	}

	private void initializeView() {
		try {
			final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			String[] tetherableResults = getTetherableOrTetheredIfaces(cm,
					TETHERABLEIFACES);

			// A null or empty result is replaced by a single "None" row, so the list always shows
			// something.
			if (tetherableResults == null || tetherableResults.length == 0) {
				tetherableResults = new String[] { "None" };
			}

			if (tetherableResults != null) {
				for (int i = 0; i < tetherableResults.length; i++) {

					System.out.println("-----tetherable result="
							+ tetherableResults[i]);
				}
			}

			tetherableLV = findViewById(R.id.tetherableLV);
			tetherableAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, tetherableResults);
			tetherableLV.setAdapter(tetherableAdapter);

			// GET TETHERED IFACES
			final String[] tetheredResults = getTetherableOrTetheredIfaces(cm,
					TETHEREDIFACES);

			tetheredLV = findViewById(R.id.tetheredLV);

			// The "None" row is used for display only; tetheredResults keeps the null or empty
			// value that the click handler tests.
			if (tetheredResults != null && tetheredResults.length != 0)
				tetheredAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, tetheredResults);
			else
				tetheredAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, new String[] {

						"None" });

			tetheredLV.setAdapter(tetheredAdapter);
			untetherBtn = findViewById(R.id.untherBtn);
			// on click of untether button
			untetherBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Log.d(TAG,
							"-------------------- Untethering-------------------");

					// If tetheredResults is null, reading its length inside doUntether throws
					// within that method's try block; the exception is caught there and the flag
					// is cleared.
					doUntether(cm, UNTETHER, tetheredResults);
					if (tetheredResults != null && tetheredResults.length > 0) {
						// The flag is set before the second call so that an exception in it clears
						// the flag again, and showMessage then stays silent.
						isUntetherSuccess = true;
						doUntether(cm, UNTETHER, tetheredResults);
						showMessage();
						System.out.println(" ouside doUntether");

					} else {
						System.out.println(" unsucess Untethering ");
						isUntetherSuccess = false;
						showMessage();
					}
					// The netstat check runs after every click, whether or not any tethered
					// interfaces were found.
					checkDisablePdaNetTethering();
				}
			});

		} catch (Exception e) {
			Log.e(TAG, "Exception in Untethering :" + e);
		}
	}

	/**
	 * Shows a non-cancelable confirmation only on success; when the flag is false, nothing is
	 * displayed.
	 */
	void showMessage() {
		System.out.println(" show Message");
		if (isUntetherSuccess) {
			Log.d(TAG,
					"-------------------Untethering success-------------");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Tethering Turned Off Successfully")
					.setCancelable(false)
					.setNeutralButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									dialog.dismiss();
									// Rebuilding the views after OK re-queries both interface
									// lists so they reflect the state after untethering.
									initializeView();

								}
							});

			builder.create();
			builder.show();

		}
	}

	/**
	 * Invokes the named no-argument method on cm and casts its result to String[]; each reflective
	 * exception is printed and mapped to null, which callers treat like an empty list.
	 */
	private String[] getTetherableOrTetheredIfaces(
			final ConnectivityManager cm,
			final String tetherableOrTetheredIfaces) {
		try {

			Method tetherableOrTetheredMethod = cm.getClass().getMethod(
					tetherableOrTetheredIfaces);

			Log.d(TAG,
					"-------------------- getTetherableOrTetheredIfaces Invoked.......:"
							+ tetherableOrTetheredMethod.getName());

			return (String[]) tetherableOrTetheredMethod
					.invoke(cm);

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;

	}
private void doUntether(ConnectivityManager cm,String unTether, String[] tetheredIfaceResults){

	try {
		// untether(String) is looked up once and then invoked for each interface in order; return
		// values are ignored, and an exception stops the loop at that interface.
		Method method = cm.getClass().getMethod(unTether, String.class);
		for (int i = 0; i < tetheredIfaceResults.length; i++) {
			method.invoke(cm, tetheredIfaceResults[i]);
		}

		checkDisablePdaNetTethering();
	} catch (Exception e) {
		isUntetherSuccess = false;
		Log.e(TAG,"Exception in doUntether method :"+e);
	}
	}

/**
 * Runs netstat, reads its whole output into memory, and uses a substring test to decide whether to
 * turn off ADB. Any exception, including one from writing the secure setting, is printed and
 * swallowed. The method returns true on every path.
 */
public boolean checkDisablePdaNetTethering(){
	
	try {
		Process process = Runtime.getRuntime().exec("netstat "); 
		
		InputStream is = process.getInputStream();
		
		byte b[] = new byte[1000];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n;
		// read returns -1 at end of stream, so the loop stops on any count that is not positive.
		while ((n = is.read(b)) > 0)
			out.write(b, 0, n);
		System.out.println("........Line 200  "+out.size());
		process.destroy();
		
		String s = out.toString();
		System.out.println("........Line 200  "+s);
		
		// The test searches the entire output text, so the digits can match in any column, not
		// only a port. If the first string is found, the else branch is skipped; otherwise the
		// second string triggers the same ADB change with a different toast.
		if(s.contains("8738"))
			{
			Toast.makeText(this, "Disabling PDAnet", Toast.LENGTH_LONG).show();
           
			Settings.Secure.putInt(
           getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
			}
        else if(s.contains("33333")||s.contains("8738")){
        	Toast.makeText(this, "Disabling EasyTethering", Toast.LENGTH_LONG).show();
            
			Settings.Secure.putInt(
        	getContentResolver(), Settings.Secure.ADB_ENABLED, 0);	
        }
		
	} catch (Exception e) {      
        e.printStackTrace(System.err);
	}
	
	return true;

}

	}
