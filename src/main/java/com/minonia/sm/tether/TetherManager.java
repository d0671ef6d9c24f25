/*
 * Detects tethering over USB, Wi-Fi hotspot and Bluetooth PAN and, when the loaded configuration
 * does not allow it while the device is off Wi-Fi, turns the tether off, writes USB debugging off,
 * disables Wi-Fi or unpairs computers, and may then show a prompt activity. Events enter through
 * handleServiceIntent, which updates the ACL counter on the caller's thread and then handles the
 * forwarded action on a new background thread. A Settings.Secure observer drives
 * setUsbDebuggingMode and the hotspot check. Hidden platform methods are reached by reflection on
 * their names. The flags, counters and static singleton are shared by the caller's thread, the
 * observer and these worker threads.
 */
package com.minonia.sm.tether;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.minonia.sm.R;
import com.minonia.sm.config.Configuration;
import com.minonia.sm.config.ConfigurationManager;
import com.minonia.sm.service.UntetherService;
import com.minonia.sm.ui.TetherPromptActivity;
import com.minonia.sm.utility.ItemValue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The <code>TetherManager</code> class provides tethering related services
 * 
 * 
 */

public class TetherManager {

	private static final String TAG = "TetherManager";
	/**
	 * Gates extra console output; it is public and static, and handleServiceIntent switches it on
	 * when one particular outgoing number is dialed, with nothing here switching it back off.
	 */
	public  static boolean printLog = false;
	private static final String LOCALHOST_V4 = "127.0.0.1";
	private static final String LOCALHOST_V6 = "::ffff:127.0.0.1";
	/**
	 * Names of hidden ConnectivityManager methods, looked up by reflection in
	 * getTetherableOrTetheredIfaces and doUntether.
	 */
	private static final String TETHEREDIFACES = "getTetheredIfaces";
	private static final String TETHERABLEIFACES = "getTetherableIfaces";
	private static final String UNTETHER = "untether";
	private static final int NUMBER_OF_BLUETOOTH_SOCKETS = 2;
	/**
	 * Set once by the constructor and read by isWifiConnected.
	 */
	private static ConnectivityManager fConnMgr;
	private static BluetoothAdapter mAdapter = null;
	/**
	 * Filled in asynchronously by mProfileServiceListener; it stays null until the PAN service
	 * connects and again after it disconnects, and unCheckBluetoothTethering does nothing while it
	 * is null.
	 */
	private static BluetoothPan mBluetoothPan = null;
	/**
	 * True after a USB-charging power connect or a UMS connect and false after power disconnect;
	 * startPollingForNetstat starts a poll thread only while it is true.
	 */
	private boolean pcConnectionOn = false;
	/**
	 * True only when the sticky battery intent reports a USB plug, so AC charging leaves it false.
	 */
	private boolean chargingMode;
	/**
	 * Object to store ConnectivityManager
	 */
	private ConnectivityManager cm;
	
	/**
	 * Name of the SharedPreferences file whose "promptDisplayTime" entry checkForTetherPrompt
	 * reads.
	 */
	public static String SYSTEM_SHARED_PREFERENCES = "SM_APP";

	/**
	 * List of all bonded/paired devices
	 */
	ArrayList<BluetoothDevice> bondedDeviceList;

	BluetoothServerSocket[] m_btServerSocket = new BluetoothServerSocket[NUMBER_OF_BLUETOOTH_SOCKETS];
	BluetoothSocket[] m_clientSocket = new BluetoothSocket[NUMBER_OF_BLUETOOTH_SOCKETS];

	/**
	 * One receiver object is reused; checkForTetherPrompt unregisters it before each registration
	 * so it is never registered twice.
	 */
	private TetherPromptReceiver tetherPromptReceiver = new TetherPromptReceiver();

	/**
	 * Holds the USB interface name most recently found tethered, which untetherDevice then passes
	 * to doUntether.
	 */
	private String tetheredUSBInterface = null;

	/**
	 * Instance of the singleton TetherManager class
	 */
	private static TetherManager instance;

	/**
	 * Passed to getProfileProxy in the constructor; it publishes the PAN proxy into the static
	 * mBluetoothPan and clears it on disconnect.
	 */
	private BluetoothProfile.ServiceListener mProfileServiceListener = new BluetoothProfile.ServiceListener(){


		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {

			// The cast holds because the constructor requests only the PAN profile with this
			// listener.
			mBluetoothPan = (BluetoothPan) proxy;
			System.out.println("666 inside profile service connected");

		}//end onServiceConnected(int profile, BluetoothProfile proxy)
		@Override
		public void onServiceDisconnected(int profile) {

			mBluetoothPan = null;
			System.out.println("666 inside Profile service disconnected");

		}//end onServiceDisconnected(int profile)


	};//end ServiceListener 

	/**
	 * Publishes itself as the singleton first, then registers the settings observer and asks for
	 * the PAN proxy, which arrives later through mProfileServiceListener.
	 */
	private TetherManager(Context ctx){

		instance = this;
		this.ctx = ctx;

		fConnMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		System.out.println("UntethService -- On create");
		sco = new SettingsChangeObserver();
		// With notifyForDescendants set to true, a change to any single secure setting below this
		// URI, such as ADB_ENABLED, triggers SettingsChangeObserver.onChange.
		ctx.getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true, sco);

		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mAdapter.getProfileProxy(ctx, mProfileServiceListener, BluetoothProfile.PAN);
	}

	private NotificationManager mNotificationManager;
	private int SIMPLE_NOTIFICATION_ID;
	Notification notifyDetails;

	/**
	 * Posts a notification under SIMPLE_NOTIFICATION_ID, which is never assigned here and so stays
	 * 0; each caller cancels that same id when its check ends, so it is visible only while a check
	 * runs. It also sets mNotificationManager, which those cancel calls need, so it must run
	 * first.
	 */
	private void notificationManager(){

		mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyDetails = new Notification(R.drawable.sync, null,System.currentTimeMillis() );

		Intent emptyIntent = new Intent();
		PendingIntent intent = PendingIntent.getActivity(ctx.getApplicationContext(), 0,emptyIntent, 0);
		notifyDetails.setLatestEventInfo(ctx, null, null, intent);
		mNotificationManager.notify(SIMPLE_NOTIFICATION_ID, notifyDetails);
	}

	/**
	 * Returns the singleton TetherManager instance. Creates a new instance if
	 * none exist.
	 * 
	 * @return the singleton instance of <code>TetherManager</code>
	 */
	public static TetherManager getInstance(Context ctx) {

		// Only the Context from the first call is kept; later calls return the existing instance
		// and ignore their argument.
		if (instance == null) {
			instance = new TetherManager(ctx);
		}
		return instance;
	}

	Context ctx;
	SettingsChangeObserver sco;


	/**
	 * Observing the Bluetooth and usb Debugging state
	 */

	private int wifiApState;
	/**
	 * Mirrors ADB_ENABLED as last read by setUsbDebuggingMode, and gates the blacklist checks for
	 * the USB cases.
	 */
	boolean usbDebuggingState = false;
	boolean waitForConnection = false;
	/**
	 * Net count of ACL connect and disconnect events; checkForPolling loops only while it is above
	 * zero. For example, two connects and one disconnect leave it at 1, so polling continues.
	 */
	int aclConnectionCount = 0;


	/**
	 * The forwarded intent carries the original broadcast action in its "INTENT_ACTION" extra. The
	 * ACL counter is updated here, before the thread starts, so that the thread started for an ACL
	 * connect already sees the new count.
	 */
	public void handleServiceIntent(Intent intent){
		if(intent.getExtras() != null && intent.getExtras().containsKey("INTENT_ACTION")){

			if(intent.getStringExtra("INTENT_ACTION").equalsIgnoreCase(
					BluetoothDevice.ACTION_ACL_CONNECTED)){
				System.out.println("intentcount ---Before ACTION_ACL_CONNECTED called "+aclConnectionCount);
				aclConnectionCount ++;
				System.out.println("intentcount --- AfterACL  "+aclConnectionCount);
			}
			else if(intent.getStringExtra("INTENT_ACTION").equalsIgnoreCase(
					BluetoothDevice.ACTION_ACL_DISCONNECTED)){
				System.out.println("intentcount...Before ACL_DISCONNECTED called::"+aclConnectionCount);
				aclConnectionCount--;
				System.out.println("intentcount.....After ACL_DISCONNECTED called::"+aclConnectionCount);
			}


		}

		// Each call gets its own thread because the handlers sleep (800 ms, 900 ms per interface,
		// 10 s poll passes) and checkForPolling can run for as long as a computer stays connected.
		Thread tetheringDetectionThread = new Thread(new Runnable() {

			@Override
			public void run(){

				if(intent.getExtras() != null && intent.getExtras().containsKey("INTENT_ACTION")){

					if(intent.getStringExtra("INTENT_ACTION").equalsIgnoreCase(
							ConnectivityManager.ACTION_TETHER_STATE_CHANGED)){	
						untetherDevice();
					} 
					else if(intent.getStringExtra("INTENT_ACTION").
							equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED)){

						try{

							// Registering a null receiver only returns the current sticky battery
							// intent; EXTRA_PLUGGED falls back to -1 when absent, which leaves
							// chargingMode false.
							IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
							Intent batteryStatus = ctx.registerReceiver(null, ifilter);
							int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
							chargingMode = (plugged == BatteryManager.BATTERY_PLUGGED_USB);
							if(printLog){
							System.out.println("Charging mode "+chargingMode);
							}
						}
						catch (Exception be){
						
							System.out.println("Exception from Battery plugged status= "+be);
						}

						// For manufacturer names that contain this string, a power connect is
						// ignored here, and the UMS_CONNECTED branch below handles PC connections
						// for them instead.
						if(!Build.MANUFACTURER.toLowerCase().contains("htc")){

							if(chargingMode){
								pcConnectionOn = true;
								boolean actionTaken = false;
								if(printLog){
								System.out.println("PC connection +actionTaken+usbDebugging state " +pcConnectionOn+actionTaken+ usbDebuggingState);
								}
								// The immediate blacklist check runs only with debugging on; if it
								// wrote debugging off, no polling is started, and otherwise the
								// poll thread repeats the check every 10 s.
								if(usbDebuggingState)
									actionTaken = checkForBlacklistUSBCase();
								if(!actionTaken)
									startPollingForNetstat();
							}
						}
					}
					else if(intent.getStringExtra("INTENT_ACTION").equalsIgnoreCase(
							Intent.ACTION_UMS_CONNECTED)){	

						/**
						 * code to handle USB case for HTC
						 */
						pcConnectionOn = true;
						// Same steps as the USB-charging case above, but without the battery
						// check.
						boolean actionTaken = false;
						if(usbDebuggingState)
							actionTaken = checkForBlacklistUSBCase();
						if(!actionTaken)
							startPollingForNetstat();

					}
					else if(intent.getStringExtra("INTENT_ACTION").equalsIgnoreCase(
							Intent.ACTION_POWER_DISCONNECTED)){
						/**
						 * code to handle USB case stopping for HTC
						 */
						pcConnectionOn = false;
						// The poll loop only notices this after its current 10 s sleep ends.
						stopPollingForNetstat();

					}

					else if(intent.getStringExtra("INTENT_ACTION").equalsIgnoreCase(
							BluetoothDevice.ACTION_ACL_CONNECTED)){
						// Created lazily here because checkForPolling adds devices to it, and
						// disableBluetoothDevice iterates it, without creating it themselves.
						if(bondedDeviceList == null){
							bondedDeviceList = new ArrayList<BluetoothDevice>();
						}
						System.out.println("33333 ACL Case");
						// Blocks this worker thread while any ACL connection is counted and a
						// bonded computer is still found.
						checkForPolling();
					}
					else if(intent.getStringExtra("INTENT_ACTION").equalsIgnoreCase(
							Intent.ACTION_NEW_OUTGOING_CALL)){
						System.out.println("Out GOING NUMBER"+intent.getStringExtra("INTENT_ACTION"));
						// The outgoing number is read from the standard phone-number extra of the
						// forwarded intent.
						String number= intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
						if(number != null ){
							// Dialing this exact code turns on printLog for the rest of the
							// process lifetime, since the field is static.
							if(number.equals("*8332#")){
								// Setting Print log to true so that logs will be printed out
								printLog=true;
							}
							System.out.println("Out GOING NUMBER"+number);
						}
					}

					else if(intent.getStringExtra("INTENT_ACTION").equalsIgnoreCase(
							ConnectivityManager.CONNECTIVITY_ACTION)){

						try{
							Thread.sleep(800);
						}
						catch(InterruptedException ie){
							ie.printStackTrace();
						}
						// After the 800 ms pause, tethered interfaces are checked only if mobile
						// data is connected or connecting; a change to Wi-Fi alone does nothing.
						System.out.println("May334 "+is3gAvailable());
						if(is3gAvailable())
							untetherDevice();
					}
					else if(intent.getStringExtra("INTENT_ACTION").equalsIgnoreCase(
							"android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED")){
						// PAN connection state changes are only logged.
						System.out.println("BluetoothPAN case");
					}



				}//end if(intent.getExtras() ...
			}//end of  public void run()

		});//end thread
		tetheringDetectionThread.start();
	}//end-handle

	/**
	 * Check for UsbDebuggingState and Set UsbDebugging state
	 * @return
	 */
	public boolean setUsbDebuggingMode(){
		System.out.println("From SetUSbDebugging");

		System.out.println(" Settings 243"+ Settings.Secure.getInt(ctx.getContentResolver(),
				Settings.Secure.ADB_ENABLED,0));
		// ADB_ENABLED is read with a default of 0; any non-zero value sets the flag and tries to
		// start polling, which still requires pcConnectionOn.
		if(Settings.Secure.getInt(ctx.getContentResolver(),
				Settings.Secure.ADB_ENABLED,0) != 0){

			usbDebuggingState = true;
			startPollingForNetstat();
		}
		else
			usbDebuggingState = false;
		System.out.println(" Settings 256"+ Settings.Secure.getInt(ctx.getContentResolver(),
				Settings.Secure.ADB_ENABLED,0));

		System.out.println(" Untether Service ---- Bluetooth State --- "+Settings.Secure.getInt(
				ctx.getContentResolver(),Settings.Secure.BLUETOOTH_ON,0));

		// The result is true whatever the setting's value.
		return true;
	}

	/**
	 * Synchronized, so worker threads for tether-state and connectivity broadcasts run it one at a
	 * time. Interfaces are classified by name: "rndis0" or a name containing "usb" takes the USB
	 * branch, "wlan0" takes the Wi-Fi branch because it contains "w", and a name containing
	 * neither pattern is passed over.
	 */
	public synchronized void untetherDevice(){

		String[] tetheredIfaces = null;

		this.cm =(ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		WifiManager wifmgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		// Only methods declared on the manager's runtime class are scanned; if getWifiApState is
		// not among them, wifiApState keeps its previous value, which is 0 at first.
		Method[] wmethod = wifmgr.getClass().getDeclaredMethods();

		for(Method mtd : wmethod){
			if(mtd.getName().equals("getWifiApState")){

				try {
					wifiApState = (Integer)mtd.invoke(wifmgr);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Null comes back when the reflective call fails and is treated the same as having no
		// tethered interfaces.
		tetheredIfaces = getTetherableOrTetheredIfaces(cm, TETHEREDIFACES);


		if(tetheredIfaces != null && tetheredIfaces.length > 0){

			for(int i = 0; i< tetheredIfaces.length; i++){

				try
				{

					// The 900 ms pause happens before every interface, so n interfaces hold the
					// lock for at least n × 0.9 s.
					Thread.sleep(900);

				}
				catch(InterruptedException ie)
				{
					ie.printStackTrace();
				}

				if(tetheredIfaces[i].contains("rndis") || tetheredIfaces[i].contains("usb")){
					notificationManager ();

					tetheredUSBInterface = tetheredIfaces[i];
					if(!isTetheringAllowed()){
						try{

							// After untethering, one specific model also gets the Settings screen
							// opened, then ADB_ENABLED is written to 0; writing secure settings
							// needs WRITE_SECURE_SETTINGS, and any exception here is caught and
							// ignored.
							doUntether(cm, UNTETHER, new String[] {tetheredUSBInterface});
							if(Build.MODEL.equalsIgnoreCase("SCH-R760"))gotoSettingsScreen();
							Settings.Secure.putInt(ctx.getContentResolver(),
									Settings.Secure.ADB_ENABLED,0);

						}
						catch(Exception e){}
					}
					// Runs whether or not the interface was untethered; checkForTetherPrompt
					// itself shows nothing while Wi-Fi is connected.
					checkForTetherPrompt();
					mNotificationManager.cancel(SIMPLE_NOTIFICATION_ID);
				}//end if
				else if(tetheredIfaces[i].contains("w")){
					notificationManager ();
					if(!isTetheringAllowed()){
						untetherWifi();

						if(Build.MODEL.equalsIgnoreCase("SCH-R760"))gotoSettingsScreen();
					}
					{ 
						// This block runs whether or not tethering is allowed; the prompt check
						// depends only on the AP state read at the top being above 11.
						if(wifiApState > 11){

							checkForTetherPrompt();
						}
					}
					mNotificationManager.cancel(SIMPLE_NOTIFICATION_ID);
				}//end else if
			}//end for
		}//end if
	}//end untetherDevice()

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because ctx need not be an Activity; the 300 ms sleep
	 * follows even when the launch failed.
	 */
	private void gotoSettingsScreen(){
		try{
			Intent i = new Intent("android.settings.SETTINGS");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		}
		catch(Exception e)
		{System.out.println("111Exception from settings");}

		try{
			Thread.sleep(300);
		}
		catch(InterruptedException e){
			e.printStackTrace();
		}

	}
	/**
	 * Reads the current hotspot configuration through hidden getWifiApConfiguration and passes it
	 * back with false to setWifiApEnabled, turning the access point off without changing its
	 * configuration.
	 */
	public void untetherWifi(){
		WifiManager wm= (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		boolean enabled=false;
		// reconnect() is evaluated inside this print, so deleting the log line would also drop the
		// reconnect request.
		System.out.println("From UntetherWifi"+wm.reconnect());

		{
			try{
				Method getConfig = wm.getClass().
						getMethod("getWifiApConfiguration");
				WifiConfiguration wificonfig=(WifiConfiguration)getConfig.invoke(wm);
				Class<?>[] parameterTypes=new Class[] { WifiConfiguration.class, boolean.class };
				Method setWifiApEnabled = wm.getClass().
						getMethod("setWifiApEnabled",parameterTypes);

				// The Boolean result is only logged; failures of either reflective step are
				// printed and swallowed.
				Boolean disabled =(Boolean)setWifiApEnabled.invoke(wm, wificonfig,enabled);

				System.out.println("From UntetherWifi "+disabled);
			}
			catch(SecurityException e){
				e.printStackTrace();
			} 
			catch (IllegalArgumentException e){
				e.printStackTrace();

			} 
			catch (NoSuchMethodException e) {
				e.printStackTrace();
			} 
			catch (IllegalAccessException e) {
				e.printStackTrace();

			} 
			catch (InvocationTargetException e){
				e.printStackTrace();

			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

	}

	/**
	 * Looks up a one-String method by name and calls it once per interface name; the first
	 * exception is logged and ends the loop, so later names are skipped.
	 */
	private void doUntether(ConnectivityManager cm, String unTether, String[] tetheredIfaceResults){
		Method method;
		try{

			method = cm.getClass().getMethod(unTether, String.class);

			Log.d(TAG,"-------------------- Untethering ----Invoked.......:" +method.getName());

			for(int i =0;i<tetheredIfaceResults.length;i++){
				Log.d(TAG,"-------------------- unTetherResult=" + tetheredIfaceResults[i]);
				method.invoke(cm, tetheredIfaceResults[i]);
			}//end for	
		}
		catch(Exception e ){
			Log.e(TAG,"Exception in doUntether method :"+ e);

		}//end catch
	}//end doUntether()


	/**
	 * Calls the named no-argument method and casts its result to String[]; the listed reflection
	 * failures return null, while other unchecked exceptions such as a failed cast reach the
	 * caller.
	 */
	private String [] getTetherableOrTetheredIfaces(ConnectivityManager cm,String tetherableOrTetheredIfaces){

		try {

			Method tetherableOrTetheredMethod = cm.getClass().getMethod(tetherableOrTetheredIfaces);
			Log.d("service","-------------------- getTetherableOrTetheredIfaces Invoked.......:" +tetherableOrTetheredMethod.getName());

			return (String[])tetherableOrTetheredMethod.invoke(cm);
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}//end getTetherableOrTetheredIfaces()


	/**
	 * True while a poll thread is alive; startPollingForNetstat checks it to avoid a second
	 * thread, and executeNetStatCommand clears it on exit.
	 */
	private boolean usbThreadLooping = false;
	/**
	 * Volatile so that a stop request from another thread is seen by the poll loop.
	 */
	volatile boolean stopPolling = false;

	/**
	 * The first check comes 10 s after start, because the sleep precedes it. The loop ends when
	 * stopPolling is set or when a blacklist check writes debugging off.
	 */
	public void executeNetStatCommand(){
		while(!stopPolling){

			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(usbDebuggingState){
				boolean actionTaken = checkForBlacklistUSBCase();
				if(actionTaken)
					stopPolling = true;
			}
		}
		usbThreadLooping = false;
	}

	/**
	 * Synchronized so the test and set of usbThreadLooping cannot interleave between callers; note
	 * the 1 s sleep happens while holding the lock.
	 */
	public synchronized void startPollingForNetstat(){
		try{
			Thread.sleep(1000);
		}catch(InterruptedException ie){ie.printStackTrace();}
		System.out.println("29Aug From startPollingFromNets" +usbThreadLooping+pcConnectionOn);
		if(!usbThreadLooping && pcConnectionOn){
			System.out.println("29Aug From Untethering Service --- Start Polling --");
			Thread pollThread = new Thread(new Runnable(){

				@Override
				public void run() {

					executeNetStatCommand();
				}
			});
			// Both flags are set before start() so the new loop runs and any later caller sees a
			// poll thread as already active.
			stopPolling = false;
			usbThreadLooping = true;
			pollThread.start();
		}
	}

	public void stopPollingForNetstat(){
		stopPolling = true;

	}

	private int umsConnected = 0;
	/**
	 * Only the settings observer is removed by this method.
	 */
	public void unregisterObservers(){


		ctx.getContentResolver().unregisterContentObserver(sco);
	}


	/**
	 * Returns true only when tethering is not allowed and a blacklisted app is running, in which
	 * case ADB_ENABLED is written to 0. The prompt check runs whenever a blacklisted app is
	 * running, even if tethering is allowed.
	 */
	public boolean checkForBlacklistUSBCase(){
		boolean actionTaken = false;
		notificationManager();
		// configuration holds whatever isTetheringAllowed last stored, which is null before its
		// first call made while off Wi-Fi.
		ConfigurationHandler confHandler = ConfigurationHandler.getInstance(configuration, ctx);
		boolean blackListedAppRunning = compareBlackListWithRunningPackages(confHandler.getBlackListApps());

		System.out.println("29 bLAR "+blackListedAppRunning);
		if(!isTetheringAllowed())
		{
			System.out.println(" From checkForBlackList USB");
			if(blackListedAppRunning)
			{
				Settings.Secure.putInt(ctx.getContentResolver(),
						Settings.Secure.ADB_ENABLED,0);
				actionTaken = true;
			}
		}
		if(blackListedAppRunning)
			checkForTetherPrompt();
		mNotificationManager.cancel(SIMPLE_NOTIFICATION_ID);
		return actionTaken;
	}

	/**
	 * True when the device reports mobile network info and that network is connected or
	 * connecting; devices without a mobile radio give false.
	 */
	private boolean is3gAvailable(){

		boolean result = false;
		ConnectivityManager mConnectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo mobiledata = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
		// Devices without mobile radio return no network info
		if (mobiledata != null && mobiledata.isConnectedOrConnecting()) { 

			result = true;

		}
		System.out.println("May 33"+result);
		return result;
	}


	/**
	 * Check fot the WiFi HOTSPOT 
	 * 
	 */
	public void checkForthirdPartyWifiHotspot(){

		// Runs from the settings observer after a 4 s pause. Wi-Fi is switched off only when
		// mobile data is up, Wi-Fi is enabled, tethering is not allowed and a blacklisted app is
		// running; when tethering is allowed, the blacklist is never read, so blackListedAppExists
		// stays false and no prompt follows.
		try{
			Thread.sleep(4000);
		}

		catch(InterruptedException e){
			e.printStackTrace();
		}
		WifiManager wifm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		boolean isWiFienabled = wifm.isWifiEnabled();
		System.out.println("May33 mobileData & iswifienabled "+is3gAvailable()+"& "+isWiFienabled);
		if(is3gAvailable()&& isWiFienabled){

			System.out.println("May33  inside Data connected loop "+is3gAvailable());

			notificationManager ();
			boolean blackListedAppExists = false;
			if(!isTetheringAllowed())
			{
				ConfigurationHandler confHandler = ConfigurationHandler.getInstance(configuration, ctx);
				blackListedAppExists = compareBlackListWithRunningPackages(confHandler.getBlackListApps());
				System.out.println("May17 After Blacklist check "+blackListedAppExists);
				if(blackListedAppExists )
				{
					System.out.println("May33---blackListcheckForthirdPartyWifiHotspot()edAppExists disable wifi");
					wifm.setWifiEnabled(false);
					System.out.println("May33---blackListedAppExists After disable wifi");
				}
			}
			if(blackListedAppExists )
				checkForTetherPrompt();
			mNotificationManager.cancel(SIMPLE_NOTIFICATION_ID);
		}//end is3gavialble
	}//end checkFor thierdpartywifihotspot


	public void unCheckBluetoothTethering(){

		System.out.println("66666 unCheckBluetoothTethering");

		// isTetheringOn reports whether Bluetooth PAN tethering is currently active.
		Boolean bSoftTether = false;

		try{

			if(mBluetoothPan!= null){
				bSoftTether = mBluetoothPan.isTetheringOn();

				if(bSoftTether){

					// This unbraced if governs only the try that follows, so the prompt check
					// below still runs when tethering is allowed.
					if(!isTetheringAllowed())
						try{
							System.out.println("66666 turning off Tethering is \n");

							mBluetoothPan.setBluetoothTethering(false);//stops Tethering 

						}
					catch(Exception e){
						System.out.println("6666 Turn OFF Error "+e);
					}
					checkForTetherPrompt();
				}	
			}
		}
		catch(Exception e){

			System.out.println("66666 This is for Tethering error \n"+e);
		}

	}//end unCheckBluetoothTethering




	/**
	 * Looper.prepare throws if the thread already has a looper; that is caught, and each
	 * handleServiceIntent thread is new. Each pass scans the bonded devices every 10 s, and the
	 * loop ends once the ACL count drops to zero or a pass finds no bonded device of the computer
	 * class.
	 */
	public void checkForPolling(){

		UUID.fromString("00001103-0000-1000-8000-00805F9B34FB");
		boolean keepLooking = true;

		try { 
			Looper.prepare();
		} 
		catch(Exception e) {
			e.printStackTrace();
		}


		while(keepLooking && aclConnectionCount > 0){
			try { 
				BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				Set<BluetoothDevice> set = localBluetoothAdapter.getBondedDevices();
				Iterator<BluetoothDevice> itr = set.iterator();
				keepLooking = false;
				while(itr.hasNext()){

					BluetoothDevice device = itr.next();
					// Only bonded devices whose major class is COMPUTER are examined; a pass that
					// finds none leaves keepLooking false.
					if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.COMPUTER) {
						keepLooking = true;

						unCheckBluetoothTethering();

						notificationManager ();
						ConfigurationHandler confHandler = ConfigurationHandler.getInstance(configuration, ctx);
						boolean blackListedAppExists = compareBlackListWithRunningPackages(confHandler.getBlackListApps());

						System.out.println("3333 KeepLooping after Black list check0  "+blackListedAppExists);
						if(!isTetheringAllowed() && blackListedAppExists){
							// The device is queued and every queued device is unpaired at once;
							// bondedDeviceList must already exist, which the ACL branch of
							// handleServiceIntent ensures.
							bondedDeviceList.add(device);
							disableBluetoothDevice();
						}
						if(blackListedAppExists)
						checkForTetherPrompt();
						mNotificationManager.cancel(SIMPLE_NOTIFICATION_ID);

					}// end if bt class check  
				} 
				Thread.sleep(10000);
			} 

			catch (Exception e) { 
				e.printStackTrace();
			}//end catch 
		}//end while 
	}// end checkForPolling() 


	/**
	 * Lower-cased package names of the top activities of up to 25 running tasks, refilled by each
	 * compareBlackListWithRunningPackages call.
	 */
	public String pkgs[];
	/**
	 * getRunningTasks(25) returns at most 25 entries, so k stays within the array. Matching uses
	 * prefixes: a blacklist value "com.example" matches both "com.example.app" and "com.examples".
	 * Scanning stops at the first null slot, so entries after a task with no package name are not
	 * compared.
	 */
	public boolean compareBlackListWithRunningPackages(ArrayList <ItemValue>pkgList){
		boolean result = false;
		if(printLog){
			System.out.println("pkgList.get(i).running packageName");
		}
		ActivityManager am = (ActivityManager)ctx.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE); 	 
		pkgs =  new String[25];
		int k = 0;
		for (ActivityManager.RunningTaskInfo tsk : am.getRunningTasks(25)) {
			String packageName = tsk.topActivity.getPackageName();
			if(packageName !=null)
				pkgs[k] = packageName.toLowerCase();
			k++;
		}


		if(pkgList != null && pkgList.size() > 0){
			for(int i =0;i<pkgs.length;i++){

				if(printLog){
					System.out.println("pkgList.get(i).running packageName"+pkgs[i]);
				}
				if(pkgs[i] == null)
					break;
				for(int j = 0;j < pkgList.size();j++){
					ItemValue iv = pkgList.get(j);
					if(iv == null)
						continue;
					String val = iv.getValue();
					if(val == null)
						continue;

					if(pkgs[i].startsWith(val.toLowerCase())){

						System.out.println("founf blacklisted running"+ pkgList.get(j).getValue());
						result = true;

						break;
					}
				}
				if(result)
					break;

			}
		}

		return result;
	}

	/**
	 * Unlike the running-task check, this compares installed package names for exact
	 * case-insensitive equality; a null blacklist value never matches, since
	 * equalsIgnoreCase(null) returns false.
	 */
	public boolean checkForPackages(ArrayList <ItemValue>pkgList){
		PackageManager pm = ctx.getPackageManager();
		List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
		boolean result = false;

		if(pkgList != null && pkgList.size() > 0){
			for(int i =0;i<packageInfoList.size();i++){
				System.out.println("pkgList.get(i).packageName"+packageInfoList.get(i).packageName);
				for(int j = 0;j<pkgList.size();j++){

					if(packageInfoList.get(i).packageName.equalsIgnoreCase(pkgList.get(j).getValue())){
						System.out.println( pkgList.get(j).getValue());
						result = true;
						break;
					}
				}

				if(result)
					break;	
			}
		}

		if(printLog){
			System.out.println(" Check For Tethering Pkg result"+result);
		}
		return result;


	}

	/**
	 * Calls the hidden removeBond on each queued device by reflection, then empties the list; an
	 * exception outside the per-device catches, such as a null list, skips the clear and is only
	 * printed.
	 */
	public void disableBluetoothDevice(){
		try{

			@SuppressWarnings("unused")
			BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			for(int i =0;i<bondedDeviceList.size();i++){
				BluetoothDevice bd = bondedDeviceList.get(i);
				bd.getBluetoothClass().getMajorDeviceClass();

				try {
					Method m = bd.getClass().getMethod("removeBond");
					Boolean returnval = (Boolean)m.invoke(bd);
					System.out.println("UntetherService 69"+returnval.toString());

				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			}
			bondedDeviceList.clear();
		}//end try
		catch(Exception e){
			System.out.println("----disableBluetoothDevice "+e);
		}

	}//end disableBluetoothDevice()


	/**
	 * Refreshed by isTetheringAllowed on every call made off Wi-Fi, and passed to
	 * ConfigurationHandler.getInstance elsewhere in this class.
	 */
	private Configuration configuration;

	/**
	 * Fetched from the ConfigurationManager singleton on every call, so the result is not cached
	 * here.
	 */
	private Configuration getConfigAndStore(){

		System.out.println("Tether Manager + get Config and store ");
		return ConfigurationManager.getConfigurationManagerInstance(ctx).getConfiguration();
	}



	/**
	 * Private method to check if Wifi is connected and if tethering is allowed
	 * @return
	 */
	private boolean isTetheringAllowed(){

		// While Wi-Fi is connected or connecting, tethering is always allowed without consulting
		// the configuration; otherwise a fresh configuration is loaded and stored before asking
		// the handler.
		System.out.println(" ----Tether Manager - isWifiConnected------- "+isWifiConnected());
		boolean allowedTethering = true;
		if(!isWifiConnected()){
			configuration = getConfigAndStore();
			allowedTethering = ConfigurationHandler.getInstance(configuration, ctx).isTetheringAllowed(true);
		}//end if wifi

		return allowedTethering;

	}//end isTetheringAllowed()

	private void checkForTetherPrompt(){

		System.out.println("-----------------checkForTetherPrompt---------");
		// Nothing is shown while Wi-Fi is connected or connecting.
		if(!isWifiConnected()){
			System.out.println("-----------------No Wifi---------");
			//Check for last prompt shown time
			long turnOffUSBDebuggingPrefValue = 0;
			SharedPreferences preferences = ctx.getSharedPreferences(SYSTEM_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			turnOffUSBDebuggingPrefValue = preferences.getLong("promptDisplayTime", 0);	
			if(ConfigurationHandler.getInstance().isPromptAvailable()){

				// Elapsed seconds since the stored time; for example, a stored 1,000,000 ms and a
				// current 4,000,000 ms give 3,000 s, which must reach the configured ignore value
				// before the prompt shows. This method only reads the stored time.
				long timeDiff = (System.currentTimeMillis() - turnOffUSBDebuggingPrefValue)/1000;
				if(timeDiff >= ConfigurationHandler.getInstance().getIgnorePromptValue(0)){

					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction("android.minonia.sm.BROADCAST.action.TETHERING_DIALOG_CLOSED");
					intentFilter.addDataScheme("sm");

					// Unregistering a receiver that is not registered throws
					// IllegalArgumentException, which is ignored here, so the re-registration that
					// follows always leaves exactly one registration.
					try{
						ctx.unregisterReceiver(tetherPromptReceiver);
					}
					catch(IllegalArgumentException e){}
					ctx.registerReceiver(tetherPromptReceiver, intentFilter);

					Intent intent = new Intent(ctx,TetherPromptActivity.class);

					// NEW_TASK is required when starting from a non-Activity context, and
					// SINGLE_TOP reuses the prompt activity if it is already on top.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_SINGLE_TOP);

					ctx.startActivity(intent);

				}//end diffTime

			}
		}


	}//end checkForTetherPrompt


	private boolean isWifiConnected(){

		// A connecting Wi-Fi network also counts as connected.
		NetworkInfo wifi = fConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(wifi != null && wifi.isConnectedOrConnecting())
			return true;
		else
			return false;
	}
	/**
	 * User defined class to liesten to broadcast intent for the prompt close button
	 *
	 */
	private class TetherPromptReceiver extends BroadcastReceiver
	{

		public static final String NULL_ACTION = "null";
		public static final String STOP_SERVICE = "stop_app";
		public static final String SUBSCRIBE_TETHERING = "subscribe_tethering";
		public static final String START_TRIAL = "start_trial";
		public static final String DIAL_NUMBER = "tel";

		@Override
		public void onReceive(Context context, Intent intent)
		{

			// Accepts only the dialog-closed action with the "sm" data scheme, and the
			// scheme-specific part selects the step. For example, "sm:tel.12345" dials
			// "tel:12345", because the text after the first '.' is kept; with no '.', indexOf
			// gives -1 and the whole part is kept, so "tel12345" becomes "tel:tel12345".
			if (intent.getAction().equalsIgnoreCase("android.minonia.sm.BROADCAST.action.TETHERING_DIALOG_CLOSED") && intent.getData() != null && intent.getData().getScheme().equalsIgnoreCase("sm"))
			{
				if(!intent.getData().getEncodedSchemeSpecificPart().equalsIgnoreCase("null")){
					// This check comes first, so a part containing "tel" anywhere takes the dial
					// branch even if it also starts with another keyword.
					if(intent.getData().getEncodedSchemeSpecificPart().contains("tel")){
						Intent dialIntent = new Intent(Intent.ACTION_DIAL);

						String uri = "tel:"+intent.getData().getEncodedSchemeSpecificPart().substring
								(intent.getData().getEncodedSchemeSpecificPart().indexOf('.')+1, 
										intent.getData().getEncodedSchemeSpecificPart().length());

						System.out.println("From onReceivemethod- intent to dial uri="+uri);

						dialIntent.setData(Uri.parse(uri))
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						ctx.startActivity(dialIntent);
					}
					else if(intent.getData().getEncodedSchemeSpecificPart().startsWith(STOP_SERVICE)){
						ctx.stopService(new Intent(ctx, UntetherService.class));
					}
					else if(intent.getData().getEncodedSchemeSpecificPart().startsWith(SUBSCRIBE_TETHERING)){
					}
				}
			}
		}
	}//end TetherPromptReceiver

	/**
	 * Constructed with a null handler, so onChange runs on the thread that delivers the
	 * notification rather than on a looper, and the 4 s sleep in the hotspot check blocks that
	 * thread.
	 */
	private class SettingsChangeObserver extends ContentObserver{
		public SettingsChangeObserver(){
			super(null);
		}

		@Override 
		public void onChange(boolean selfChange) 
		{
			super.onChange(selfChange);
			// ADB state is re-read before the hotspot check on every secure-settings change,
			// including changes unrelated to debugging or Wi-Fi.
			setUsbDebuggingMode();
			checkForthirdPartyWifiHotspot();

			System.out.println("July35");

		}

	}//end SettingsChangeObserver


}//end TetherManager
