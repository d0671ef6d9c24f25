/*
 * Static helpers. One runs netstat and turns each output line into a NetstatResult. The others
 * return the device's line number or device ID, preferring an override stored in Settings.System,
 * then TelephonyManager, and finally a fixed placeholder.
 */
package com.minonia.sm.utility;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Utility {

	private static final String EMULATE_MDN = "f1.emulate.line1Number";
	private static final String EMULATE_IMEI = "f1.emulate.deviceIMEI";
	
	public static ArrayList<NetstatResult> getNetstatResult(){
		 
		ArrayList<NetstatResult> netstatResultsArrayList = new ArrayList<NetstatResult>();

		try {

			/*
			 * Run netstat and set up the Data Input Stream
			 */
			
			Process _process = Runtime.getRuntime().exec("netstat ");
			InputStream is = _process.getInputStream();
			/*
			 * Now read the Data from the _process using the appropriate Classes
			 */
			DataInputStream _in = new DataInputStream(is);
			StringBuffer _sb = new StringBuffer();
			String _temp;

			/*
			 * Write the Data to the String Buffer
			 */
			while ((_temp = _in.readLine()) != null) {
				// readLine strips line terminators, so "\n" is added back to give the tokenizer
				// below something to split on.
				_sb.append(_temp).append("\n");
			}
			_process.destroy();

			/*
			 * Get the Data out of the Buffer into a String Object
			 */
			
			String str_netstat_data = _sb.toString();
			
			// StringTokenizer skips empty tokens, so blank lines produce no entry.
			StringTokenizer headerToken = new StringTokenizer(str_netstat_data,"\n");
			final int HARDCODED_LENGTH  = 10;
			
			while (headerToken.hasMoreTokens()) {
				String lineTokenStr = headerToken.nextToken();
				StringTokenizer lineToken = new StringTokenizer(lineTokenStr);
				
					NetstatResult netstatResult = new NetstatResult();
					
					int i=0;
					String[] netstatLineDataArray = new String[HARDCODED_LENGTH];
					// Only the first ten tokens are kept, which guards against writing past the
					// array end; tokens after the sixth are read but never used.
					while(lineToken.hasMoreTokens() && i < HARDCODED_LENGTH){
						String value = lineToken.nextToken();
						netstatLineDataArray[i++] = value;
						}
					netstatResult.setPrototype(netstatLineDataArray[0]);
					netstatResult.setRecv_Q(netstatLineDataArray[1]);
					netstatResult.setSend_Q(netstatLineDataArray[2]);
					netstatResult.setLocalAddress(netstatLineDataArray[3]);
					netstatResult.setForeignAddress(netstatLineDataArray[4]);
					netstatResult.setState(netstatLineDataArray[5]);
					
					
					netstatResultsArrayList.add( netstatResult);
					
				}
			
		} catch (Exception e) {
			
			e.printStackTrace(System.err);
		}
		return netstatResultsArrayList;
		
	 }

	public static String getDeviceMDN(Context ctx) {
		// A value stored under the emulation key in Settings.System takes priority over the real
		// line number.
		String manualDeviceMdn = Settings.System.getString(ctx
				.getContentResolver(), EMULATE_MDN);
		if (manualDeviceMdn == null) {
			manualDeviceMdn = ((TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getLine1Number();
			// The placeholder means this method returns a string even when the phone reports no
			// number.
			if (manualDeviceMdn == null)
				manualDeviceMdn = "1111111111";

		}
		return manualDeviceMdn;

	}

	public static String getDeviceIMEI(Context ctx) {

		String manualDeviceIMEI = Settings.System.getString(ctx
				.getContentResolver(), EMULATE_IMEI);

		// The override path only logs the value; the TelephonyManager device ID and the
		// placeholder are used only when no override is set.
		if (manualDeviceIMEI != null) {
			System.out.println(" IMEI  = " + manualDeviceIMEI);
		} else {
			manualDeviceIMEI = ((TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getDeviceId();
			if (manualDeviceIMEI == null)
				manualDeviceIMEI = "1111111111";
		}
		return manualDeviceIMEI;

	}

	
	
}
