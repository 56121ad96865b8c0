/*
 * Bridges a native game to Android. JSON requests passed to cppToJava are dispatched on their
 * "method" field to handlers, which either answer in the returned JSON or post UI work to
 * eventHandler. setDataToCpp sends JSON events the other way through nativeJavaToCpp. The static
 * CONTEXT field holds the current activity, and the static handlers and helpers all act through
 * it. Ads and purchases go to the shared IAPAdsHelper_ instance, which also receives each
 * lifecycle callback, while startup picks a working folder from the package name and keeps the
 * window fullscreen with the screen on.
 */
package com.dorrelix.games;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class GameActivity extends NativeActivity {


	/**
	 * 
	 * cpp to java
	 */
	public static IAPAdsHelper IAPAdsHelper_=new IAPAdsHelper();
	
	static long last_reward_ads_time=0;
	static boolean got_reward_ads=false;
	
	/**
	 * Implemented in the loaded native library; it is called only from the runnable that
	 * setDataToCpp posts, so it always runs on eventHandler's looper thread.
	 */
	public static native void nativeJavaToCpp(String data);
	/**
	 * Created without an explicit Looper, so it is bound to the looper of the thread that
	 * initializes GameActivity. Empty messages carry an ad type in what and go to
	 * handleAdsMessage; runnables posted by the handlers below run on the same thread.
	 */
	static Handler eventHandler = new Handler() {
		public void handleMessage(Message msg) {
			IAPAdsHelper_.handleAdsMessage(msg);
		}
	};
	
	
	/**
	 * Parses the request, dispatches on its "method" string and returns the reply as a JSON
	 * string. Handlers that answer put a "data" key into result; the others return it unchanged,
	 * so the reply is "{}". Malformed JSON or a missing key is caught and logged, which also gives
	 * "{}". Example: {"method":"getLang"} returns {"data":"en"} on an English device.
	 */
	public String cppToJava(String data) {

		// Refreshed on every request because the static handlers all reach the activity through
		// CONTEXT.
		CONTEXT = this;
		
		addToUILog("  : " + data);
		JSONObject result = new JSONObject();
		try {
			JSONObject jdata = new JSONObject(data);
			if (jdata.has("method")) {

				String method = jdata.getString("method");


				if(method.equals("showAd")) 
				{
					// Example: {"method":"showAd","type":3,"fulltype":1} stores 1 as the
					// full-screen ad type and queues message 3 on eventHandler.
					int ad_type = jdata.getInt("type");
					int full_ad_type = jdata.getInt("fulltype");
					result=handleShowAd(ad_type,full_ad_type,result);
					
				}
				else if(method.equals("getAppConfID")) 
				{
					result=handlegetAppConfID(result);
				}
				else if(method.equals("ShowInfoMessage"))
				{
					String msg = jdata.getString("msg");
					int ntype = jdata.getInt("type");
					// A type of 0 gives a long toast; any other value gives a short one.
					result=handleShowInfoMsg(msg,ntype ==0,result);
				}
				else if(method.equals("buyContent"))
				{
					String type = jdata.getString("type");
					IAPAdsHelper_.handleIAP(type,result);
				}
				else if(method.equals("MsgViewCB"))
				{
					result=handleMsgViewCB(jdata.getString("type"),result);
				}
				else if(method.equals("showEditTextDialog"))
				{
					result=handleEditBoxInput(jdata.getString("title"), jdata.getString("msg"), result);
				}
				else if(method.equals("getDensityDpi")) 
				{
					result=handleGetDensityDpi(result);
				}
				else if(method.equals("getLang")) 
				{
					result=handleGetLang(result);
				}
				else if(method.equals("getIpV4")) 
				{
					result=handleGetIpV4(result);
				}
				else if(method.equals("showRate")) 
				{
					result=handleShowRate(jdata.getInt("worldid"),result);
				}
				else if(method.equals("showRateApp")) 
				{
					result=handleShowRateME(result);
				}
				else if(method.equals("openUrlIngame")) 
				{
					result=handleOpenUrlIngame(jdata.getString("type"),result);
				}
				else if(method.equals("rateThisApp")) 
				{
					result=handleRateThisApp(result);
				}
				else if(method.equals("CopyAsset")) 
				{
					addToUILog("CopyAsset begin");
					result=handleCopyAsset(result);
				}
				else if(method.equals("exportSkin")) 
				{
					result=handleExportSkin(jdata.getString("path"),jdata.getString("name"),result);
				}
				else
				{
					addToUILog("GameActivity: handleOtherMethods: "+method);
					// Any unrecognized method is handed on with the parsed request and the same
					// result object that is returned below.
					IAPAdsHelper.handleOtherMethods(method, jdata, result );
				}
				 
			} else {
				addToUILog("method 2   no found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			addToUILog(e.toString());
		}

		return result.toString();
	}
	
	/**
	 * Copies the file at path to Download/MCSkins/name in public external storage. On
	 * eventHandler's thread it then asks the media scanner to index the copy and either plays a
	 * full-screen ad or shows the saved toast. Example: name "a.png" gives
	 * .../Download/MCSkins/a.png, or .../Download/a.png if the folder cannot be created. Any
	 * failure is logged and result is returned unchanged.
	 */
	private  JSONObject handleExportSkin(String path,String name,JSONObject result) 
	{
		CONTEXT.addToUILog("export skin: "+path+"\n"+name);
		try {
			 String destPath = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS+File.separator+"MCSkins").toString();
			File dest = new File(destPath);
			if (!dest.exists()) {
				dest.mkdirs();
			}
			// mkdirs can fail without throwing, so existence is checked again and the Downloads
			// root is used instead.
			if (!dest.exists()) {
				destPath = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS+File.separator).toString();
			}
			destPath=destPath+File.separator+name;
			CONTEXT.addToUILog("export skin: "+path+"\n"+destPath);
			
			// try-with-resources closes both streams even when the copy throws.
			try (InputStream in = new FileInputStream(path);
					OutputStream out = new FileOutputStream(destPath)) {
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			}
			
			// Copied into a final local so the anonymous Runnable can capture it.
			final String f_destPath=destPath;
			eventHandler.post(new Runnable() {
				@Override
				public void run() {

					GameActivity.this.sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
									.fromFile(new File(f_destPath))));
							
					// OnSkinAdsEnd is called here only when there is no ads manager or
					// PlayStaticFullAds(2) returns false; otherwise this method shows no toast.
					if (IAPAdsHelper.adsMgr==null || IAPAdsHelper.adsMgr.PlayStaticFullAds(2) == false)
					 	OnSkinAdsEnd();
					
				}
			});
		} catch (Exception e) {

			CONTEXT.addToUILog("export skin Exception :"+e.toString());
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Passing a null result is allowed because handleShowInfoMsg returns it untouched.
	 */
	public static void OnSkinAdsEnd() 
	{
		handleShowInfoMsg("Skin successfully saved.", true, null); 
	}

	/**
	 * Starts AssetCopyActivity on top of this one and returns at once; nothing about the copy goes
	 * into the reply.
	 */
	private  JSONObject handleCopyAsset(JSONObject result) 
	{
		addToUILog("handleCopyAsset: "+AssetCopyActivity.MDIR);
	 
		 Intent intent = new Intent(this, AssetCopyActivity.class); 
		 startActivity(intent); 
		
		return result;
		
	}
	
	
	/**
	 * Posts instead of building the dialog directly, so the AlertDialog is created on
	 * eventHandler's thread rather than the caller's.
	 */
	private static JSONObject handleShowRate(final int worldid,JSONObject result) 
	{
		CONTEXT.addToUILog("handleShowRate");
		try {
			eventHandler.post(new Runnable() {
				public void run() {
					CONTEXT.rateWithWorldId(worldid);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	private  static JSONObject handleShowRateME(JSONObject result) 
	{
		CONTEXT.addToUILog("handleShowRateME ");
		try {
			eventHandler.post(new Runnable() {
				public void run() {
					CONTEXT.rateMeGUI();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Calls straight through because openGooglePlayRatingPage does its own 500 ms delayed post.
	 */
	private static JSONObject handleRateThisApp(JSONObject result) 
	{
		try {
			 
			CONTEXT.openGooglePlayRatingPage();
				 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The URL is opened by whatever app handles ACTION_VIEW for it, not by WebViewActivity as in
	 * openUrl.
	 */
	private  static JSONObject handleOpenUrlIngame(final String url,JSONObject result) 
	{
		CONTEXT.addToUILog("openUrlIngame  "+url);
		try {
			eventHandler.post(new Runnable() {
				public void run() {
					
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					CONTEXT.startActivity(intent);
				 
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	private static JSONObject handleMsgViewCB(String type,JSONObject result) 
	{
		CONTEXT.addToUILog("handleMsgViewCB");
		return result;
	}
	
	/**
	 * appConfID is built in initOnStart, so it has its package_version_code form once onStart has
	 * run.
	 */
	private static JSONObject handlegetAppConfID(JSONObject result) 
	{
		CONTEXT.addToUILog("handlegetAppConfID " + appConfID);
		try {
			result.put("data", appConfID);
		} catch (Exception e) {
			e.printStackTrace();
			CONTEXT.addToUILog("get appConfID   error" + e.toString());
		}
		return result;
	}
	
	
	/**
	 * Replies with the first non-loopback IPv4 address, or an empty string if there is none.
	 */
	private static JSONObject handleGetIpV4(JSONObject result) 
	{
		CONTEXT.addToUILog("handleGetIpV4 ");
		try {
			
			result.put("data", getIPAddress(true));
		} catch (Exception e) {
			e.printStackTrace();
			CONTEXT.addToUILog("get getIPAddress   error" + e.toString());
		}
		return result;
	}
	
	
	/**
	 * Replies with only the language part of the locale, e.g. "en" for en_US.
	 */
	private static JSONObject handleGetLang(JSONObject result) 
	{
		CONTEXT.addToUILog("handleGetLang " + appConfID);
		try {
			String locale = CONTEXT.getResources().getConfiguration().locale.getLanguage();
			
			CONTEXT.addToUILog("handleGetLang: "+locale);
			result.put("data", locale);
			
		} catch (Exception e) {
			e.printStackTrace();
			CONTEXT.addToUILog("get handleGetLang   error" + e.toString());
		}
		return result;
	}
	/**
	 * densityDpi is an int widened to float, so the reply carries the bucket value, e.g. 320 on an
	 * xhdpi screen, unlike getDensity, which returns the scale factor.
	 */
	private static JSONObject handleGetDensityDpi(JSONObject result) 
	{
		CONTEXT.addToUILog("handleGetDensityDpi ");
		try {
			
			float dens=CONTEXT.getResources().getDisplayMetrics().densityDpi;
			CONTEXT.addToUILog("handleGetDensityDpi : "+dens);
			result.put("data", dens);
			
		} catch (Exception e) {
			e.printStackTrace();
			CONTEXT.addToUILog("get handleGetDensityDpi    error" + e.toString());
		}
		return result;
	}
	/**
	 * Sets the full-screen ad type before queuing the message, so the value is in place when
	 * eventHandler handles ad_type as msg.what.
	 */
	private static JSONObject handleShowAd(final int ad_type,final int full_ad_type,JSONObject result) 
	{
		
		if(IAPAdsHelper_!=null)
			IAPAdsHelper_.showIfIapInitError();
		 
			 CONTEXT.addToUILog("handleShowAd  "+ad_type+" => "+full_ad_type);
			 AdsMgr.Current_FULLAD_TYPE = full_ad_type;
			 
			 eventHandler.sendEmptyMessage(ad_type);
		 
		return result;
	}
	/**
	 * Posted so Toast.makeText runs on eventHandler's looper thread, since a Toast needs a thread
	 * with a Looper.
	 */
	private static JSONObject handleShowInfoMsg(final String msg,final boolean longtype,JSONObject result) 
	{
		 

			eventHandler.post(new Runnable() {
				public void run() {
					
					Toast.makeText(CONTEXT, msg, longtype?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
				 
				}
			});
		return result;
	}
	private static JSONObject handleEditBoxInput(String title,String msg,JSONObject result) 
	{
		CONTEXT.addToUILog("handleEditBoxInput");
		showEditTextDialog(title, msg);
		return result;
	}
	/**
	 * 
	 * java to cpp
	 */
	static void setDataToCpp(final JSONObject jdata) {
		// Posts the send, so nativeJavaToCpp always runs on eventHandler's thread. jdata is
		// serialized only when the runnable runs, so callers must not change it after this call.
		try {
			eventHandler.post(new Runnable() {
				public void run() {
					nativeJavaToCpp(jdata.toString());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ad events reach the native side only while EnableGameIAPCoin is true.
	 */
	public static void onRewardAdsShowBegin() {
 
			if (GameActivity.EnableGameIAPCoin == false)
			return;
		
		try {

			CONTEXT.addToUILog("rewardads_begin");
			JSONObject jdata = new JSONObject();
			jdata.put("type", "rewardads_begin");
			setDataToCpp(jdata);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onRewardAdsShowEnd() {
		
		 
			if (GameActivity.EnableGameIAPCoin == false)
			return;
		 

		try {
			JSONObject jdata = new JSONObject();
			// The native side receives {"type":"rewardads_finish"}.
			jdata.put("type", "rewardads_finish");
			setDataToCpp(jdata);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onFullAdsShowEnd() {
		
		 
			if (GameActivity.EnableGameIAPCoin == false)
			return;
		 
		try {
			JSONObject jdata = new JSONObject();
			jdata.put("type", "fullads_finish");
			setDataToCpp(jdata);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * edit box
	 */
	
	public static void showEditTextDialog(String title,String msg) {

		 
		// Only one request is held. A second call made before sHandler handles the first replaces
		// sMsg, and both dialogs then show the later text. The message hop moves dialog creation
		// onto sHandler's looper thread.
		sMsg = new EditBoxMessage(title,msg);
		
		sHandler.sendEmptyMessage(MSG_EDITBOX);
	}

	/**
	 * status true means the user confirmed and is sent as cancel 0; false sends cancel 1. Example:
	 * Ok with "Bob" gives {"type":"editbox_result","text":"Bob","cancel":0}.
	 */
	public static void setEditBoxResult(String result, boolean status) {

		JSONObject jdata = new JSONObject();
		try {
			jdata.put("type", "editbox_result");
			jdata.put("text", result);
			jdata.put("cancel", status ? 0 : 1);

			setDataToCpp(jdata);
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Written by showEditTextDialog and read by showEditBoxDialog; it stays null until the first
	 * request.
	 */
	static EditBoxMessage sMsg = null;
	static int MSG_EDITBOX = 1;

	/**
	 * Holds one edit-box request; the constructor takes the title first, then the prefilled text.
	 */
	public static class EditBoxMessage {

		public String content, title;

		public EditBoxMessage(String title1, String content1) {
			content = content1;
			title = title1;
		}
	}
/**
 * Reassigned in onCreate, initOnStart and cppToJava. Most static methods dereference it without a
 * null check; rateMeGUI and rateWithWorldId are the exceptions.
 */
static GameActivity CONTEXT = null;


/**
 * Chooses the asset folder name from the package name. Four known names set
 * AssetCopyActivity.MDIR, and two of them also turn off EnableGameIAPCoin; any other name closes
 * the activity.
 */
void InitWorkingPath()
{
	
	
	String pname = getPackageName();
	addToUILog("InitWorkingPath pname: "+pname);
	if (pname.equals("com.funketapps.games.exploration")) 
	{
		AssetCopyActivity.MDIR="PixelBox2";
	}
	else if (pname.equals("com.funketapps.games.worldcraft2"))
	{
		AssetCopyActivity.MDIR="worldcraftfunketapps";
	}	

	else if (pname.equals("com.funketapps.games.mccraft"))
	{
		AssetCopyActivity.MDIR="voxelfunket";
		GameActivity.EnableGameIAPCoin = false;
	}
	else if (pname.equals("mine.skin.mineclone"))
	{
		AssetCopyActivity.MDIR="mineskinmt";
		GameActivity.EnableGameIAPCoin = false;
	}
	else
	{
		addToUILog("Unknow pname "+pname);
		
		// finish only schedules the close, so onCreate still runs its remaining steps with MDIR at
		// its previous value.
		this.finish();
	}
	 
}

/**
 * Returns "True" on success and "false" on any failure, with different capitalization, so callers
 * must compare exactly.
 */
public String UnzipFileTo(String zipFilePath, String Targetpath) {
	String result = "false";
	try {
		CONTEXT.addToUILog("UnzipFileTo " + zipFilePath+"\n"+Targetpath);
		unzip(new File(zipFilePath), new File(Targetpath));
		result = "True";
	} catch (Exception e) {
		CONTEXT.addToUILog("UnzipFileToa   error");
		e.printStackTrace();
	}
	return result;
}

/**
 * Streams each entry into targetDirectory and creates folders as needed. An entry that resolves
 * outside the target, such as "../x", throws and stops the extraction; files already written stay
 * in place.
 */
private static void unzip(File zipFile, File targetDirectory) throws IOException {
	ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
	try {
		String targetCanonical = targetDirectory.getCanonicalPath();
		byte[] buffer = new byte[8192];
		ZipEntry ze;
		while ((ze = zis.getNextEntry()) != null) {
			File file = new File(targetDirectory, ze.getName());
			// keep every entry inside the target directory
			String fileCanonical = file.getCanonicalPath();
			if (!fileCanonical.equals(targetCanonical)
					&& !fileCanonical.startsWith(targetCanonical + File.separator)) {
				throw new IOException("Entry outside target directory: " + ze.getName());
			}
			// For a file entry its parent folder is created, so archives without explicit
			// directory entries still extract.
			File dir = ze.isDirectory() ? file : file.getParentFile();
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
			if (ze.isDirectory())
				continue;
			FileOutputStream fout = new FileOutputStream(file);
			try {
				int count;
				// read returns -1 at the end of the current entry, not the whole archive, so this
				// loop copies exactly one file.
				while ((count = zis.read(buffer)) != -1)
					fout.write(buffer, 0, count);
			} finally {
				fout.close();
			}
		}
	} finally {
		zis.close();
	}
}

/**
 * Returns the first usable storage folder, tried in this order: the app folder under external
 * storage; the internal files folder if it holds gamemgr.conf or zelda/; an external folder named
 * dirtype; then getExternalFilesDir(dirtype) when storage is mounted, or filesDir/dirtype
 * otherwise. Logging goes through CONTEXT, so CONTEXT must be set first. Only the first choice
 * ends in a separator; e.g. package a.b gives <external>/Android/data/a.b/files/.
 */
public static String getFilePath(Context context,String dirtype) {
	 
    String appDefPath = "/Android/data/" + context.getPackageName()+"/"+"files/"; 
    String  DefPath=Environment.getExternalStorageDirectory()+appDefPath;
	File directoryPath = new File(DefPath); 
	CONTEXT.addToUILog("directoryPath is1 "+DefPath);
	directoryPath.mkdirs();
	 
	if(directoryPath.exists()|| directoryPath.canWrite())
	{
		CONTEXT.addToUILog("use getExternalStorageDirectory path1" );
	    return DefPath;    
	}
	// Internal storage is chosen over the later options only when one of these markers already
	// exists there.
	String defpath= context.getFilesDir() + File.separator;
	File oldp=new File( defpath+"gamemgr.conf" );
	if(oldp.exists() )
	{
		CONTEXT.addToUILog("use old path122" );   
		return  defpath;      		 
	}
	oldp=new File(defpath+"zelda/");
	if(oldp.exists() )
	{
		CONTEXT.addToUILog("use old path2" );   
		return defpath;      		 
	}
	appDefPath=Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +dirtype;
	directoryPath = new File(appDefPath); 
	CONTEXT.addToUILog("directoryPath is "+appDefPath);

	directoryPath.mkdirs();
	 
	if(directoryPath.exists() )
	{
	     
		CONTEXT.addToUILog("use getExternalStorageDirectory path" );   
	    return  appDefPath;
		 
	}      
   
	if( Environment.MEDIA_MOUNTED.equals(Environment
			.getExternalStorageState()))
	{
		appDefPath=context.getExternalFilesDir(dirtype).getAbsolutePath();
		CONTEXT.addToUILog("use getExternalFilesDir path:"+appDefPath  );
	}
	else
	{
		appDefPath= context.getFilesDir()+File.separator+dirtype;
		CONTEXT.addToUILog("use getFilesDir path");
	}
	directoryPath = new File(appDefPath);
	if(!directoryPath.exists() ) 
	 
	directoryPath.mkdirs();
	 
	return appDefPath;
}



	/**
	 * edit box dialog
	 */
	public void showEditBoxDialog() {

		// Runs on sHandler's thread after showEditTextDialog has stored sMsg, and sMsg must be
		// non-null here.
		final EditBoxMessage msg = sMsg;

		final EditText edit = new EditText(this);

		edit.setText(msg.content);
		edit.setSingleLine(true);
		edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyboard is hidden on any IME action other than IME_NULL, or on Enter
				// key-down. Returning true consumes the event.
				if (actionId != EditorInfo.IME_NULL
						|| (actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
					InputMethodManager imm = (InputMethodManager) GameActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		// Each button sends a result with the current text: Ok reports status true, and Cancel or
		// a cancel report false.
		new AlertDialog.Builder(this)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.e("dddss", "ok:" + edit.getText().toString());
						setEditBoxResult(edit.getText().toString(), true);
					}
				}).setView(edit)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.e("ddd", "cancel" + edit.getText().toString());
				setEditBoxResult(edit.getText().toString(), false);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Log.e("ddd", "back   cancel" + edit.getText().toString());
				setEditBoxResult(edit.getText().toString(), false);
			}
		}).setCancelable(false).show();

		// Waits 200 ms so the dialog is on screen before the field takes focus, the cursor moves
		// to the end and the soft keyboard is requested.
		new Handler().postDelayed(new Runnable() {
			public void run() {

				edit.requestFocus();
				edit.setSelection(edit.length());
				InputMethodManager inputManager = (InputMethodManager) GameActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(edit, 0);
			}
		}, 200L);
	}

	void addToUILog(String msg) {

		addToUILogStatic(msg);
	}

	void addToUIFixMeLog(String msg) {
		addToUILog(msg);
	}

	/**
	 * Null until initOnStart runs in onStart.
	 */
	static String appConfID;
	private static String HTTP_URL = "";

	public static String getCurrentLang() {
		return CONTEXT.getResources().getConfiguration().locale.getLanguage();
	}
	public static String getIpAddreesV4() {
		return getIPAddress(true);
	}
	/**
	 * Walks each interface and its addresses and returns the first non-loopback address of the
	 * requested family, uppercased. Returns "" when none match or the enumeration throws. IPv6
	 * example: fe80::1%wlan0 becomes FE80::1%WLAN0, then FE80::1.
	 */
	public static String getIPAddress(boolean useIPv4) {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	            for (InetAddress addr : addrs) {
	                if (!addr.isLoopbackAddress()) {
	                    String sAddr = addr.getHostAddress().toUpperCase();
	                    boolean isIPv4 = addr instanceof Inet4Address; 
	                    if (useIPv4) {
	                        if (isIPv4) 
	                            return sAddr;
	                    } else {
	                        if (!isIPv4) {
	                            int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
	                            return delim<0 ? sAddr : sAddr.substring(0, delim);
	                        }
	                    }
	                }
	            }
	        }
	    } catch (Exception ex) { } // eat exceptions
	    return "";
	}
	/**
	 * The URL is stored in WebViewActivity.HTTP_URL before that activity starts, because the
	 * intent itself carries no data.
	 */
	public static void openUrl(String URL) {

		HTTP_URL = URL;
		WebViewActivity.HTTP_URL = URL;
		CONTEXT.startActivity(new Intent(CONTEXT, WebViewActivity.class));

	}

	public static void openAppRating(Context context) {
		String appId = context.getPackageName();
		Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
		boolean marketFound = false;
		final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(rateIntent, 0);
		for (ResolveInfo otherApp: otherApps) {
			if (otherApp.activityInfo.applicationInfo.packageName
					.equals("com.android.vending")) {
				ActivityInfo otherAppActivity = otherApp.activityInfo;
				ComponentName componentName = new ComponentName(
						otherAppActivity.applicationInfo.packageName,
						otherAppActivity.name
						);
				// The flags start the store in its own task and clear any activities above the
				// store's activity there.
				rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				rateIntent.setComponent(componentName);
				context.startActivity(rateIntent);
				marketFound = true;
				break;
			}
		}

		if (!marketFound) {
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
			context.startActivity(webIntent);
		}
	}

	public static boolean IsTestingIAP = false;
	public static boolean EnableLog = false;
	public static boolean IsIapInitError=false;
	/**
	 * Gates the three ad callbacks that notify the native side; InitWorkingPath clears it for two
	 * packages.
	 */
	public static boolean EnableGameIAPCoin =true;
	/**
	 * All logging funnels here and writes to Log.i under TAG only while EnableLog is true. Because
	 * EnableLog defaults to false, these calls print nothing unless it is switched on.
	 */
	static void addToUILogStatic(String msg) {
		if( EnableLog)
		Log.i(TAG, msg);
	}

	/**
	 * Builds appConfID as package_versionName_versionCode, e.g. a.b_1.2_12; if the package lookup
	 * fails, the default id is kept.
	 */
	private void initOnStart() {
		CONTEXT = GameActivity.this;
		appConfID = "app_conf_id_1.0";
		try {
			PackageInfo pi = CONTEXT.getPackageManager().getPackageInfo(CONTEXT.getPackageName(), 0);
			appConfID = CONTEXT.getPackageName() + "_" + pi.versionName + "_"
					+ pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			CONTEXT.addToUILog("AppID Error" + e.toString());
		}

		CONTEXT.addToUILog("AppIsD :" + GameActivity.appConfID);
	}


	/**
	 * 
	 * activity
	 * 
	 * 
	 */
	@Override
	protected void onResume() {
		// Fullscreen flags are reapplied on each resume, and again whenever the window regains
		// focus, since coming back to the app or closing a dialog can leave the system bars
		// visible.
		super.onResume();
		makeFullScreen();

		IAPAdsHelper_.onResume();
	}
	public void makeFullScreen()
	{
		// Immersive sticky mode exists only from API 19, so older devices keep their bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
	        View v = this.getWindow().getDecorView();  
	        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);  
	    }  
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    if (hasFocus)
	    {
	    	 makeFullScreen();  
	    }
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		IAPAdsHelper_.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onPause() {
		super.onPause();
		IAPAdsHelper_.onPause();
	}

	/**
	 * Does not call super, so the back key never closes the activity.
	 */
	@Override
	public void onBackPressed() {
		return;
	}

	@Override
	protected void onStart() {

		// Runs before super.onStart so that CONTEXT and appConfID are set before the start
		// callbacks and the helper use them.
		initOnStart();
		super.onStart();

		IAPAdsHelper_.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		IAPAdsHelper_.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		IAPAdsHelper_.onDestroy();
	}

	static {
		// The shared C++ runtime is loaded first so that the game library, which links against it,
		// can resolve its symbols.
		System.loadLibrary("c++_shared");
		System.loadLibrary("Mine");
	}
	/**
	 * Both are set to the same working folder in onCreate and stay null until then.
	 */
	static String The_App_Path = null;
	static String The_Sdcard_Path = null;

	public static String getExternalSdcardJni() {
		return The_Sdcard_Path;
	}

	public static String getExternalPathJni() {
		return The_App_Path;
	}

	/**
	 * Returns the scale factor as text, e.g. "2.0" on a screen whose densityDpi is 320.
	 */
	public static String getDensity() {
		return ""
		+ CONTEXT.getResources().getDisplayMetrics().density;
	}


	/**
	 * Handles only MSG_EDITBOX and ignores any other message code.
	 */
	static Handler sHandler = new Handler() {

		@Override
		public void handleMessage(Message msg0) {
			if (msg0.what == MSG_EDITBOX) {
				CONTEXT.showEditBoxDialog();
				return;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Order matters here. CONTEXT is set before logging and before InitWorkingPath, which must
		// run before WorkingPath is built because it sets AssetCopyActivity.MDIR. The helper gets
		// the activity before its own onCreate.
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		

		 
		CONTEXT = this;
		CONTEXT.addToUILog("Activity onCreate0====");

		InitWorkingPath();
  
		IAPAdsHelper_.initWithActivity(this);

		// Example: an MDIR of "m" gives <external storage>/m/ with a trailing slash.
		String WorkingPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/"+ AssetCopyActivity.MDIR + "/";

		try {
			File ap1 = new File(WorkingPath);
			ap1.mkdirs(); 
		} catch (Exception ee) {
			ee.printStackTrace();
		} 
	 
		addToUILog("workingpath: " + WorkingPath);
		The_App_Path =The_Sdcard_Path= WorkingPath ;
		
		IAPAdsHelper_.onCreate(savedInstanceState);
	}

	/**
	 * 
	 * rate
	 * 
	 * 
	 */
	
	private void openGooglePlayRatingPage() {
		// Runs after 500 ms on eventHandler's thread; a failed launch, such as no app for either
		// link, is only logged.
		eventHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					openAppRating(CONTEXT);
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}, 500);

	}

	/**
	 * Only Yes acts, by opening the store page; unlike rateWithWorldId, nothing is sent to the
	 * native side.
	 */
	private void rateMeGUI() {

		if (CONTEXT == null)
			return;

		new AlertDialog.Builder(CONTEXT)
				.setTitle("Do you like this app?")
				.setMessage("Tell us how to improve and rate to support this app.")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								CONTEXT.addToUILog("rateWithWorldId do rate");
								openGooglePlayRatingPage();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								CONTEXT.addToUILog("rateWithWorldId nothing");
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * On Yes, reports {"type":"rateappcb","worldid":n} to the native side first and then opens the
	 * store page; No only logs. Example: worldid 7 sends "worldid":7.
	 */
	private void rateWithWorldId(final int worldid) {

		if (CONTEXT == null)
			return;

		new AlertDialog.Builder(CONTEXT)
				.setTitle("Rate this app and share!")
				.setMessage(
						"Please rate our app and share with your friends, Thank you.")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								CONTEXT.addToUILog("rateWithWorldId do rate");
								try {
									JSONObject jdata = new JSONObject();
									jdata.put("type", "rateappcb");
									jdata.put("worldid", worldid);
									setDataToCpp(jdata);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								openGooglePlayRatingPage();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								CONTEXT.addToUILog("rateWithWorldId nothing");
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Hashes each signing certificate with the SHA digest and logs each Base64 result.
	 */
	private static String printKeyHash(Activity context) {
		PackageInfo packageInfo;
		String key = null;
		try {
			 
			String packageName = context.getApplicationContext().getPackageName();

		 
			packageInfo = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);

			CONTEXT.addToUILog(context.getApplicationContext().getPackageName());
			for (Signature signature : packageInfo.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				// Base64.DEFAULT appends a newline. Only the last signature's hash is returned, or
				// null on failure.
				key = new String(Base64.encode(md.digest(), Base64.DEFAULT));

				CONTEXT.addToUILog("key hash: " + key);

			}
		} catch (PackageManager.NameNotFoundException e1) {
			Log.e("Name not found", e1.toString());
		} catch (Exception e) {
			Log.e("Exception", e.toString());
		}
		return key;
	}
	
	/**
	 * Log tag used by addToUILogStatic.
	 */
	static String TAG = "AppLog";
}
