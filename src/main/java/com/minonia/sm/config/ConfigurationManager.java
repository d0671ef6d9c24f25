/*
 * Keeps the app's configuration current by fetching it from a server on a background thread, with
 * authentication, a scope request and a structure file as the steps that lead to it. A caller gets
 * the shared instance and calls getConfiguration(), which starts a download through handleEvent()
 * when the saved copy is older than the cache period and then waits on the instance monitor. run()
 * performs the download and re-arms the daily alarm, then calls notify() to wake that waiter. The
 * download branches on stored device number, scope age and the server's answer to content hashes,
 * and falls back to a full authenticated fetch. Files written with saveToFile() and timestamps in
 * shared preferences carry state between runs.
 */
package com.minonia.sm.config;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.minonia.sm.receiver.TetherReceiver;
import com.minonia.sm.tether.ConfigurationHandler;
import com.minonia.sm.tether.TetherManager;
import com.minonia.sm.utility.SmartMobilityException;
import com.minonia.sm.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Base64;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Singleton that also serves as the Runnable for its own download thread, so run() and
 * getConfiguration() share one monitor for the wait/notify handshake.
 */
public class ConfigurationManager implements Runnable{
static String TAG = "SmartMobility";
/**
 * Static and replaced on every getConfigurationManagerInstance() call, so the most recent caller's
 * context is used by all later work, including a download already running.
 */
static Context mContext = null;
private String oldMeid;
private Configuration mConfiguration = null;
/**
 * Scratch URL reused by most methods; each one assigns it before sending, so its value is only
 * meaningful right after the assignment.
 */
private String mURL = "";
private Connection mConnection = null;
private ConfigurationParser mParser = null;
/**
 * Created eagerly at class load, so the constructor never runs again and parameters, parser and
 * connection are shared by every caller.
 */
private static final ConfigurationManager ConfigurationManagerInstance = new ConfigurationManager();
private Thread downloadThread = null;
private FileInputStream fileInput;
Hashtable<String,String> parameters = null;
/**
 * Upper bound in hours for the server's wait time; 48 hours is 172,800,000 ms in
 * authenticateDownload().
 */
private long mMaximumWaitInHours = 48;
private String name;
private ConfigurationManager() {
	super();
	parameters = new Hashtable<String,String>();
	mParser = new ConfigurationParser();
	mConnection = new Connection();
}

/***
 * ConfigurationManager class is a singleton
 * @param context
 * @return
 */
public static ConfigurationManager getConfigurationManagerInstance(Context context){
	// The instance is fixed, but the context it works with is whatever was passed last.
	mContext = context;
	return ConfigurationManagerInstance;
}
/**
 * handleEvent() handles initial download of the config file and also handles alarm wakeups, to see 
 * if the downloaded file has expired or not
 * @param intent
 */
public void handleEvent ( Intent intent){
	Log.d(TAG, "handleEvent");
	// At most one download thread runs at a time: a live thread is left alone, a never-started one
	// is started, and a finished one is replaced because a Thread cannot be started twice.
	if(downloadThread==null)
		downloadThread=new Thread(this);
	if(!downloadThread.isAlive()){
		if(downloadThread.getState().equals(Thread.State.TERMINATED)){
			downloadThread = new Thread(this);
			downloadThread.start();
		}
		else
			downloadThread.start();
	}
}



/**
 * Synchronized so that it cannot proceed until a waiting getConfiguration() has released the
 * monitor through wait().
 */
@Override
public synchronized void run() {
	Log.d(TAG, "run");
	downloadConfigurationFile();
	resetAlarm(mContext);
	// Wakes a getConfiguration() caller blocked in wait(); without it that caller would stay
	// blocked.
	notify();
}


private boolean compareMeid(){
// Returns false only when a device number was stored earlier and differs from the current one; the
// default "NoMDN" means nothing was stored yet and counts as unchanged.
SharedPreferences value = PreferenceManager.getDefaultSharedPreferences(mContext);
if(value!=null){
oldMeid = value.getString("mdnValue", "NoMDN");
System.out.println("5555 Now Im mdn loop "+oldMeid);
// The new number is stored before the re-download, so a failed download does not trigger the same
// branch again on the next run.
if(!oldMeid.equals("NoMDN")&&!Utility.getDeviceMDN(mContext).equals(oldMeid)){
	SharedPreferences.Editor editor = value.edit();
	 editor.putString("mdnValue",Utility.getDeviceMDN(mContext));
	 System.out.println("5555 Now I am in oldMei loop");
	 editor.commit();
	
	// A fresh scope request is made first so that authenticateDownload() has new data to
	// authenticate with.
	getResponse();
	authenticateDownload();
	return false;
}
}
return true;
}

private boolean scopeExpired(){
	SharedPreferences scopevalue = PreferenceManager.getDefaultSharedPreferences(mContext);
	if(scopevalue!=null)
	{
	// The scope cache period falls back to 1800 seconds; a missing saved time reads as 0, which
	// makes the elapsed time huge and the scope expired.
	long timeoutSeconds =  ConfigurationHandler.getInstance(mConfiguration, mContext).getScopeCachePeriod(1800L);
	long timeConfigurationSaved = mContext.getSharedPreferences("scopevalue", 0).getLong("scopevalue", 0);
	// Milliseconds are converted to seconds to match the cache period; for example 2,000,000 ms
	// elapsed gives 2000 s, which exceeds 1800 and triggers a refresh.
	long timeDifferenceInSec = (System.currentTimeMillis() - timeConfigurationSaved)/1000;
	if (timeDifferenceInSec > timeoutSeconds)
	{
		getResponse();   
		authenticateDownload();
		return true;
	}
}
	return false;
}
/**
 * Downloads the configuration file. If the device number changed or the scope expired, a new
 * scope request and authenticated download is done instead.
 * 
 * Otherwise the hash of the local configuration file is checked against the server; if the server
 * answers 403 or 404 the plain configuration file is downloaded and parsed.
 * 
 */
private void downloadConfigurationFile(){
	// The first two branches both perform their own full re-download, so the hash check below runs
	// only when the device number is unchanged and the scope is still valid.
	if(!compareMeid()){
	System.out.println("5555 now Im in download Config loop");
	}
	else if(scopeExpired()){
	System.out.println("scope expired download Config loop");
	}
	else{
	Log.d(TAG, "downloadConfigurationFile");

	/**
	 * Check for the local copy of the configuration file, if available then send its hash as part
	 * of the request to server.
	 */
	try {
		// A missing local config file throws FileNotFoundException, which jumps to the
		// authenticated first-time download at the end.
		FileInputStream fin = mContext.openFileInput(ConfigConstants.ConfigFile);
		byte[] configBytes = null;
		   ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        byte[] input = new byte[4096];
	        int n = 0;
	        while ((n = fin.read(input)) > 0) {
	        	baos.write(input, 0, n);
	        }
	        configBytes = baos.toByteArray();
		fin.close();
		// checkforsuid() returns false after it has already redone the scope request and download
		// itself, in which case the hash check is skipped.
		if(checkforsuid()){
		// The URL carries the Base64 MD5 of the local file, letting the server answer whether that
		// exact content is still current.
		String hashedConfig = createAuthHash(configBytes);
		mURL = mContext.getSharedPreferences("SM_APP", 0).getString("ConfigurationURL", "ConfigurationURLNOTFOUND");
		mURL += "config." + hashedConfig + ".xml";
		if(TetherManager.printLog)
			Log.d(TAG, "HashedConfigURL = " + mURL);
		try{
		
			// Reaching the next line means the server accepted the hash, so the local file is
			// kept; only its saved time is refreshed and it is parsed again into mConfiguration.
			mConnection.sendData(mURL, null);
			
			SharedPreferences.Editor mSharedPreferenceEditor = mContext.getSharedPreferences("SM_APP", 0).edit();
			mSharedPreferenceEditor.putLong("Time_Configuration_Saved", System.currentTimeMillis());
			mSharedPreferenceEditor.commit();
			Log.d(TAG, "hash response 200 ");
			InputStream in = mContext.openFileInput(ConfigConstants.ConfigFile);
			if(in!=null)
			{
				mConfiguration = mParser.decodeConfigurationXML(in);
				in.close();
			}
		}
		catch (SmartMobilityException sme) {
			sme.printStackTrace();
			int sendDataResponse = sme.getErrorCode();
			// A 403 or 404 on the hashed URL means the local copy is not accepted, so the plain
			// config.xml under the same stored prefix is fetched, saved and parsed.
			if(sendDataResponse == 403||sendDataResponse == 404){
				
				mURL = mContext.getSharedPreferences("SM_APP", 0).getString("ConfigurationURL", "ConfigurationURLNOTFOUND");
				mURL += "config.xml";
				
				if(TetherManager.printLog)
					System.out.println("----- configresponse url download:" + mURL);
				try{
				configBytes = mConnection.sendData(mURL, null);
				if(TetherManager.printLog)
					Log.d(TAG, new String(configBytes));
				saveToFile(ConfigConstants.ConfigFile,configBytes);
				SharedPreferences.Editor mSharedPreferenceEditor = mContext.getSharedPreferences("SM_APP", 0).edit();
				mSharedPreferenceEditor.putLong("Time_Configuration_Saved", System.currentTimeMillis());
				mSharedPreferenceEditor.commit();
				InputStream in = mContext.openFileInput(ConfigConstants.ConfigFile);
				if(in!=null)
				{
					mConfiguration = mParser.decodeConfigurationXML(in);
					in.close();
				}
				} catch (SmartMobilityException e) {
					// If the plain file is also missing on the server, the full authenticated path
					// is used to rediscover the config location.
					if(e.getErrorCode()==404)
					authenticateDownload();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}

		
		
		}

	} catch (FileNotFoundException e) {
		// First run: no local configuration exists yet.
		authenticateDownload();
	} catch (IOException e) {
		e.printStackTrace();
	}
	
	}
	
}



/**
 * posts request which has list of all the variable supported by RetrieveScopeRequest
 * @return -- hashtable of scopUri and Response
 */
private Hashtable<String, String> getResponse(){
	Log.d(TAG, "getResponse");
	// Posts to the fixed scope URL; the parser and connection are recreated if missing.
	mURL = ConfigConstants.PostURL;
	
	byte[] byteResponse = null;
	Hashtable<String, String> response = null;
	if (mParser == null)
		mParser = new ConfigurationParser();
	if (mConnection == null)
		mConnection = new Connection();
	
	// Fills the parameters table that the request template is completed with; this may block for
	// several seconds while device values are retried.
	initialize();
	AssetManager assets = mContext.getResources().getAssets();
	byte[] requestBytes = null;
	try {
		InputStream istr = assets.open("PostInfo.xml");
		if (istr == null)
			return null;
		requestBytes = mParser.createRetrieveScopeRequestXML(istr, parameters);
		istr.close();
		if (requestBytes != null){
			byteResponse= mConnection.sendData(mURL, requestBytes);
			if(TetherManager.printLog)
				System.out.println("-------- received data=" + new String(byteResponse));
			// The raw reply is saved before parsing, so a later authenticateDownload() or
			// checkforsuid() can read it from the response file without posting again.
			saveToFile(ConfigConstants.ResponseFile, byteResponse);
			FileInputStream finst = mContext.openFileInput(ConfigConstants.ResponseFile);
			response = mParser.decodeResponseXML(finst);
			SharedPreferences.Editor sceditor = mContext.getSharedPreferences("scopevalue", 0).edit();
			sceditor.putLong("scopevalue",System.currentTimeMillis());
			sceditor.commit();
			finst.close();
		}
	} catch (XmlPullParserException xmle) {
		xmle.printStackTrace();
		response = null;
	} catch (IOException ioe) {
		ioe.printStackTrace();
		response = null;
	} catch (SmartMobilityException e) {
		e.printStackTrace();
		response = null;
	}
	catch (NullPointerException e) {
		response = null;
	}
	return response;
}


/**
 * download the structure file
 * @param response
 */

private void getStructureFile(Hashtable<String, String> response){
	// Requires a non-null response holding the scope URI; every URL here is built from it.
	Log.d(TAG, "getStructureFile");
	/**
	 * Check for the local copy of the structure file, if available then send its hash as part
	 * of the request to server
	 */
	FileInputStream in = null;
	try {
		in = mContext.openFileInput(ConfigConstants.StructureFile);
		Log.d(TAG, "Structure file present");
		byte[] structureBytes = null;
		 ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        byte[] input = new byte[4096];
	        int n = 0;
	        try {
				while ((n = in.read(input)) > 0) {
					baos.write(input, 0, n);
				}
	        structureBytes = baos.toByteArray();
	        in.close();
	        if(structureBytes != null){
	        	Log.d(TAG, "creating hash Structure ");
	        String hashedStructure = createAuthHash(structureBytes);
	        // The hashed request succeeds only when the server agrees the local structure file is
	        // current, in which case nothing is downloaded.
	        mURL =  response.get(ConfigConstants.SCOPE_URI)+ "/" + ConfigConstants.StructureFile+ "." +hashedStructure;
	        mConnection.sendData(mURL, null);
	        }
			}catch(SmartMobilityException sme){
        		 sme.printStackTrace();
        		 // A 404 or 403 on the hash replaces the local structure file with the full copy
        		 // from the server.
        		 if(sme.getErrorCode() == 404||sme.getErrorCode() == 403){
        			 Log.d(TAG, "response 404 downloading   structure file");
        			 try{
        			 mURL = response.get(ConfigConstants.SCOPE_URI) + "/" + ConfigConstants.StructureFile;
        			 byte[] fullStructureBytes = mConnection.sendData(mURL, null);
        			 saveToFile(ConfigConstants.StructureFile, fullStructureBytes);
        			 }catch(SmartMobilityException sme1){
    					 Log.d(TAG, "SmartMobilityException Code "+sme1.getErrorCode());
    					 sme1.printStackTrace();
    				 }
        		 }
        	 } 
			catch (IOException e) {
				e.printStackTrace();
			} 
	}
	catch (FileNotFoundException e) {

		try{
			Log.d(TAG, "Structure file not present in local space");
			// No local structure file exists yet, so it is downloaded unconditionally.
			mURL = response.get(ConfigConstants.SCOPE_URI)+ "/" + ConfigConstants.StructureFile;
			
			Log.d(TAG, "Downloading Structure file");
      	
      byte[]structureBytes = mConnection.sendData(mURL,null);
      saveToFile(ConfigConstants.StructureFile,structureBytes);
		}catch(SmartMobilityException sme) {
			Log.d(TAG, "SmartMobilityException Code "+sme.getErrorCode());
			sme.printStackTrace();
		} 
	}
}

/**
 * authenticateDownload checks for the local copy of the response file, if not available it initiates a
 * postRequest and downloads the structure file using SUID. After parsing it initiates download
 * for the configuration file
 */
private void authenticateDownload(){
	Log.d(TAG, "authenticateDownload");
	Hashtable<String, String> response = null;

	/**
	 * Check for the local copy of the response file, if available then authenticate with it.
	 * Otherwise post a new request and authenticate only if the time to live has expired or
	 * is more than the maximum wait
	 */
	try {
		// Prefers the saved response file; only if it is missing is a new scope request posted.
		FileInputStream fin = mContext.openFileInput(ConfigConstants.ResponseFile);
		Log.d(TAG, "response file present");
		response = mParser.decodeResponseXML(fin);
		fin.close();
		Log.d(TAG, "response file decoded");
		// An empty or unreadable response ends the whole method, so no configuration is downloaded
		// in this run.
		if (response == null || response.isEmpty())
			return;
	   	// The authentication URL has the form suidUri/suid.xml.scopeHash, built from three values
	   	// in the decoded response.
	   	mURL = response.get(ConfigConstants.SUID_URI)+"/"+response.get(ConfigConstants.SUID_TAG)+".xml." +response.get("scopeHash");
	   	Log.d(TAG, "authenticating ");
		if(TetherManager.printLog)
		   System.out.println(" MURL authenticateDownload"+mURL);
		mConnection.authenticate(mURL);
		Log.d(TAG, "authenticating response code 200");
		getStructureFile(response);
		
	 
		
	} catch (FileNotFoundException e){
			
			Log.d(TAG, "response file not present ");
			// A fresh scope request; its wait-time value decides whether authentication is needed
			// before the structure file is fetched.
			response = getResponse();
			if(response == null||response.isEmpty()){

				Log.d(TAG, " response is null returning");
				return;
			}
			String ttvText =response.get(ConfigConstants.TTV_TAG);
			long waitTime = waitForTimeToGo(ttvText);
			// Authentication is skipped only when the wait time is still in the future and under
			// 48 hours; for example 3 hours ahead is 10,800,000 ms, which passes, while a past
			// time gives a negative value or 0 and authenticates.
			if ( 0<waitTime&&waitTime<(mMaximumWaitInHours*60*60*1000))
			{
				Log.d(TAG, "ttv has not expired and not more than 48 hrs");
				getStructureFile(response);
			}
			else
		    {
		    	Log.d(TAG, "ttv has expired or more than 48 hrs");
		    	mURL = response.get(ConfigConstants.SUID_URI)+"/"+response.get(ConfigConstants.SUID_TAG)+".xml."+response.get("scopeHash");
		        try{
		    	Log.d(TAG, "authenticating ");
				mConnection.authenticate(mURL);
				Log.d(TAG, "authenticating response code 200");
				getStructureFile(response);
		        }catch(SmartMobilityException sme){
		        	sme.printStackTrace();
					return;
		        }	
		    }
		
		
	}catch(SmartMobilityException e){
		Log.d(TAG, "Error occured"+e.getMessage());
		e.printStackTrace();
		return;
	}
	catch(XmlPullParserException e){
		Log.d(TAG, "Error occured"+e.getMessage());
		e.printStackTrace();
		return;
	}
	catch(IOException e){
		Log.d(TAG, "Error occured"+e.getMessage());
		e.printStackTrace();
		return;
	}
	
	// Second phase: the structure file, saved by getStructureFile(), names the config path
	// relative to the scope URI.
	String pathToConfigFile = "";
	try {
		FileInputStream in = mContext.openFileInput(ConfigConstants.StructureFile);
		
		if(in!=null){
			Log.d(TAG, "parsing structure .xml");
			 pathToConfigFile = mParser.getConfigPathFromStructure(in);
		  }
		in.close();
	
		mURL = response.get(ConfigConstants.SCOPE_URI)+"/"+pathToConfigFile;
		
		Log.d(TAG, "downloading config");
		byte[] configBytes = mConnection.sendData(mURL, null);
		if(TetherManager.printLog)
			Log.d(TAG, new String(configBytes));
		saveToFile(ConfigConstants.ConfigFile, configBytes);
		SharedPreferences.Editor mSharedPreferenceEditor = mContext.getSharedPreferences("SM_APP", 0).edit();
		
		// Stores everything up to and including the last slash, so scope/dir/config.xml gives
		// scope/dir/; downloadConfigurationFile() appends file names to this prefix.
		mSharedPreferenceEditor.putString("ConfigurationURL", mURL.substring(0, mURL.lastIndexOf("/")+1));
		mSharedPreferenceEditor.commit();
		
		in = mContext.openFileInput(ConfigConstants.ConfigFile);
		if(in!=null){
		   Log.d(TAG, "parsing config");
		   mConfiguration = mParser.decodeConfigurationXML(in);
		   }
		in.close();
		// The save time is written only after a successful parse, and getConfiguration() measures
		// the cache age from it.
		mSharedPreferenceEditor.putLong("Time_Configuration_Saved", System.currentTimeMillis());
		mSharedPreferenceEditor.commit();
		
		
		} catch (SmartMobilityException sme) {
			Log.d(TAG, "Error occured"+sme.getErrorMessage());
			sme.printStackTrace();
		 } catch (FileNotFoundException e) {
			Log.d(TAG, "Error occured"+e.getMessage());
			e.printStackTrace();	 
		} catch (XmlPullParserException e) {
			Log.d(TAG, "Error occured"+e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.d(TAG, "Error occured"+e.getMessage());
			e.printStackTrace();
		}
		catch (NullPointerException e) {
			Log.d(TAG, "Error occured"+e.getMessage());
			e.printStackTrace();
		}
}


private long waitForTimeToGo(String waitTime) {
	Log.d(TAG, "waitForTimeToGo");
	long timeToWait = 0;

	// Drops any fractional seconds after the first dot and turns the ISO "T" separator into a
	// space, so the value matches the pattern below.
	if(waitTime.contains(".")){
		waitTime = waitTime.substring(0, waitTime.indexOf("."));
	}
	if(waitTime.contains("T")){
		waitTime = waitTime.replace("T", " ");
	}
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	try {
		Date date = format.parse(waitTime);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// The timestamp is read in the device's default time zone; the result is milliseconds from
		// now until then and negative if it has passed.
		timeToWait = calendar.getTimeInMillis() - System.currentTimeMillis();
	} catch (ParseException e) {
		e.printStackTrace();
	}
	catch (IllegalArgumentException e) {
		e.printStackTrace();
	}
	// Returns 0 when parsing fails, which authenticateDownload() treats the same as an expired
	// wait.
	return timeToWait;
}

public synchronized  Configuration getConfiguration() {
	Log.d(TAG, "getConfiguration");
	long timeDifference = 0 ;
	long timeoutMinutes = 0;
	try{
		// Elapsed time since the last save is measured in seconds, and a missing saved time reads
		// as 0.
		long timeConfigurationSaved = mContext.getSharedPreferences("SM_APP", 0).getLong("Time_Configuration_Saved", 0);
		timeDifference = (System.currentTimeMillis() - timeConfigurationSaved)/1000;
		// With no parsed configuration the timeout is 0, so any elapsed time triggers a download.
		if(mConfiguration==null)
			timeoutMinutes = 0;
		else
			timeoutMinutes  =   ConfigurationHandler.getInstance(mConfiguration, mContext).getLocalCachePeriod(0);
	}
	catch (NumberFormatException nfe) {
		nfe.printStackTrace();
		timeDifference = 0;
	}
	catch (ClassCastException nex) {
		nex.printStackTrace();
		timeDifference = 0;
	}
	catch (NullPointerException nex) {
		nex.printStackTrace();
		timeoutMinutes = 0;
	}
	catch (IndexOutOfBoundsException nex) {
		nex.printStackTrace();
		timeoutMinutes = 0;
	}
	// A download is started only when the cached copy is at least as old as the timeout; otherwise
	// the current configuration is returned as it is.
	if(timeDifference>=timeoutMinutes){

		handleEvent(null);
	}
	// Waits only while a download thread is alive; run() cannot enter its synchronized body until
	// wait() releases the monitor, and its notify() ends the wait. The thread may still be alive
	// just after its notify(), so each wait is bounded and the thread is checked again.
	while(downloadThread!=null && downloadThread.isAlive()){
		Log.d(TAG, "Waiting..........");
	try {
		wait(500);
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	Log.d(TAG, "back to notification..........");
	}
	return mConfiguration;
}

private void initialize() {
	int retryCount =0;
	int maxCount =4;
	// Up to four attempts; an attempt that leaves any parameter empty sleeps 2 seconds and
	// retries, so a device without an IMEI always ends after four sleeps, about 8 seconds, with
	// the empty values kept.
	while(retryCount<maxCount){
	retryCount++;
	boolean repeat = false;
	Log.d(TAG, "initialize");

	/**
	 * Fill in the parameters required for PostRequest
	 */
	if (parameters == null)
		parameters = new Hashtable<String, String>();
	
	parameters.put(ConfigConstants.COMPONENT_TAG, "BWMGR");
	parameters.put(ConfigConstants.SUBCOMPONENT_TAG, "TCM");
	parameters.put("cid", "carrier");
	
	// Hashtable.put throws on null values, so null device values are replaced by fixed or empty
	// strings.
	if(Utility.getDeviceMDN(mContext)== null){
	parameters.put(ConfigConstants.TYPE_ATTR_VALUE_PHONE, "2015550123");
	parameters.put(ConfigConstants.TYPE_ATTR_VALUE_CTN, "2015550123");
	}
	else{
		parameters.put(ConfigConstants.TYPE_ATTR_VALUE_PHONE, Utility.getDeviceMDN(mContext));
		parameters.put(ConfigConstants.TYPE_ATTR_VALUE_CTN, Utility.getDeviceMDN(mContext));
	}
	if(Utility.getDeviceIMEI(mContext)== null){     
	parameters.put(ConfigConstants.TYPE_ATTR_VALUE_MEID, "");
	parameters.put(ConfigConstants.TYPE_ATTR_VALUE_IMEI, "");
	parameters.put(ConfigConstants.TYPE_ATTR_VALUE_DEVICEID, "");
	}
	else{
		parameters.put(ConfigConstants.TYPE_ATTR_VALUE_MEID, Utility.getDeviceIMEI(mContext));
		parameters.put(ConfigConstants.TYPE_ATTR_VALUE_IMEI, Utility.getDeviceIMEI(mContext));
		parameters.put(ConfigConstants.TYPE_ATTR_VALUE_DEVICEID, Utility.getDeviceIMEI(mContext));
	}
		parameters.put(ConfigConstants.TYPE_ATTR_VALUE_ICCID, "8901000000000");
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(mContext);
		  SharedPreferences.Editor editorm = spf.edit();
			 // Records the current device number that compareMeid() later compares against.
			 editorm.putString("mdnValue",Utility.getDeviceMDN(mContext));
			 editorm.commit();
		 System.out.println("1114From Initilaize values SharedPref ");
	 if(Build.CPU_ABI== null)
		parameters.put(ConfigConstants.OS_TAG, "Android-");
	 else
		parameters.put(ConfigConstants.OS_TAG, "Android-"+Build.CPU_ABI);
	if(Build.VERSION.RELEASE==null)
		parameters.put(ConfigConstants.VERSION_TAG, "");
	else
	    parameters.put(ConfigConstants.VERSION_TAG ,Build.VERSION.RELEASE);
	if(Build.BRAND==null)
		parameters.put(ConfigConstants.HW_TAG, "");
	else
	    parameters.put(ConfigConstants.HW_TAG, Build.BRAND);
	if(Build.MODEL==null)
		parameters.put(ConfigConstants.MODEL_TAG, "");
	else	
	    parameters.put(ConfigConstants.MODEL_TAG, Build.MODEL);
	parameters.put(ConfigConstants.XMLNS_ATTR, "http://www.vendor.example/scope/api/RetrieveScopeRequestV1.00.xsd");
	// Any empty value marks the attempt for repeating.
	if(parameters !=null){
		 Enumeration<String> e = parameters.keys();
		 while(e.hasMoreElements()){
			 String key = e.nextElement();
			 if(parameters.get(key) == null || (String.valueOf(parameters.get(key)).equals("")))
			     repeat = true;
		 }
	} else {
           repeat = true;
	}
	if(repeat == false)
	    break;
      else {
	   try {
	       // Pauses between attempts so the device values have time to become available.
	       Thread.sleep(1000*2);
	   } catch (InterruptedException e) {
		   e.printStackTrace();
	      }
        }
    }
}


private void resetAlarm(Context context) {
	Log.d(TAG, "resetAlarm");
	Intent mIntentToBeBroadcasted = new Intent (context, TetherReceiver.class);
	// The alarm broadcasts this action to TetherReceiver, which drives the next handleEvent()
	// check.
	mIntentToBeBroadcasted.setAction(ConfigConstants.CONFIG_ALARM_EXPIRED);
	// The same context, request code and intent yield the same PendingIntent, so each call
	// replaces the previous alarm instead of adding another.
	PendingIntent mPendingIntent = PendingIntent.getBroadcast(context,0, mIntentToBeBroadcasted, 0);
	
	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	// The alarm first fires 86,400,000 ms (24 hours) from now on the elapsed-time clock, waking
	// the device, and then repeats every ALARM_REPEAT_TIME.
	am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+(1000*60*60*24), ConfigConstants.ALARM_REPEAT_TIME, mPendingIntent);
}

@Override
public Object clone() throws CloneNotSupportedException {
	// Cloning is refused so that the singleton cannot be copied.
	throw new CloneNotSupportedException();
}


/**
 * save array of bytes to a file
 * 
 * @param name
 * @param bytes
 */
public void saveToFile(String name, byte[] bytes){
	Log.d(TAG, "saveToFile");
	FileOutputStream fos = null;
	try {
		// MODE_PRIVATE replaces any existing file with the same name; write errors are only
		// logged, so callers go on to read whatever is on disk.
		fos= mContext.openFileOutput(name, Context.MODE_PRIVATE);
		if(fos!=null)
			fos.write(bytes);
	} catch (IOException e) {
		e.printStackTrace();
	}finally{
		if(fos!=null)
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

/**
 * Creates the authentication hash code from the config file.
 */
public static String createAuthHash(byte[] config) {
	Log.d(TAG, "createAuthHash");
	// Null input gives a null hash, which callers would place into a URL as "null".
	if (config == null)
		return null;
	MD5Digest md5 = new MD5Digest();
	byte[] hash = new byte[md5.getDigestSize()];
	md5.update(config, 0, config.length);
	md5.doFinal(hash, 0);
	// An MD5 digest is 16 bytes, so the Base64 text is always 24 characters, including padding.
	return new String(Base64.encode(hash));
}

private boolean checkforsuid(){
	System.out.println("555 Now im in check for suid loop");
	try {
		// Authenticates with the saved response file; returning true lets the caller go on to the
		// hash check.
		FileInputStream finput = mContext.openFileInput(ConfigConstants.ResponseFile);
		Hashtable<String,String> res = mParser.decodeResponseXML(finput);
		finput.close();
		mURL = res.get(ConfigConstants.SUID_URI)+"/"+res.get(ConfigConstants.SUID_TAG)+".xml."+res.get("scopeHash");
		mConnection.authenticate(mURL);
		System.out.println("555 Response conde 200");
	} catch (SmartMobilityException sme) {
		// A 404 or an error code of -1 redoes the scope request and the full authenticated
		// download, then returns false so the caller does not repeat the work; other failures fall
		// through to true.
		if(sme.getErrorCode() == 404||sme.getErrorCode() == -1){
			getResponse();
			System.out.println("555 Response conde 404 getResponse completed 1");
			authenticateDownload();
			System.out.println("555 Response conde 404 authenticate downcomplete 2 to 4");
			return false;
		}
		sme.printStackTrace();
	} catch (FileNotFoundException e) {
	} catch (XmlPullParserException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
	return true;
}
}
