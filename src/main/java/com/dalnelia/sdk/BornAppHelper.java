/*
 * Keeps a small JSON record of a self-update download, persists it in SharedPreferences under the
 * host package name, and downloads, stores and installs an APK. setMainActivity and then
 * loadDownloadRecord must run before the other methods, since each one reads mMainActivity or
 * mStatusJson. downloadInstallApp writes the version and status, streams the file on a worker
 * thread while updating a percentage status, then posts the file to handler, which checks install
 * permission and calls installApp. The status is -1 when not installed, 0 to 100 while
 * downloading, and 101 once the download completes; helpers query installed packages and launch
 * them.
 */
package com.dalnelia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class BornAppHelper {

	/**
	 * Host activity used as the Context for preferences, the package manager, FileProvider and
	 * starting intents; set through setMainActivity.
	 */
	private static Activity mMainActivity = null;

	/**
	 * The what code that marks handler messages carrying a finished APK File; other messages are
	 * ignored.
	 */
	private static int mMessageHandlerId = 2001;

	private static int K_APP_NOT_INSTALLED = -1;

	private static int K_APP_ALREADY_DOWNLOADED = 101;

	/**
	 * In-memory record with keys versionCode, versionName and status; it is written to disk only
	 * by saveDownloadRecordString.
	 */
	private static JSONObject mStatusJson;

	public static void setMainActivity(Activity activty){
		mMainActivity = activty;
	}

	private static String K_PREFERENCE_NAME = "update_record";
	public static void saveDownloadRecordString(){


	            SharedPreferences sharedPreferences = mMainActivity.getSharedPreferences(K_PREFERENCE_NAME, Context.MODE_PRIVATE);
	            SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
	            
	            // The whole record is stored as one JSON string keyed by this app's package name,
	            // so one preference file holds one record per package.
	            String strToSave = mStatusJson.toString();
	            editor.putString(mMainActivity.getPackageName(), strToSave);
	            // commit writes synchronously, so the record is on disk before any later step
	            // reads it.
	            editor.commit();

	}

	public static void loadDownloadRecord(){



	            SharedPreferences sharedPreferences = mMainActivity.getSharedPreferences(K_PREFERENCE_NAME, Context.MODE_PRIVATE);
	            String strSaved = sharedPreferences.getString(mMainActivity.getPackageName(), null);
	            
	            try{

	                // With no saved record, it starts with version 0 and status -1, so status
	                // queries report not installed.
	                if (strSaved == null) {
	                    mStatusJson = new JSONObject();
	                    mStatusJson.put("versionCode", 0);
	                    mStatusJson.put("versionName", 1.0);
	                    mStatusJson.put("status", K_APP_NOT_INSTALLED); 
	                } else{
	                    mStatusJson = new JSONObject(strSaved);
	                    
	                }

	            }catch(JSONException e){
	                e.printStackTrace();
	                // On unparsable saved text the record becomes null rather than a default.
	                mStatusJson = null;
	            }

	}


	public static int getDownloadInstallStatus()
	{
	
		int ret;
	    try {
	        // The version keys are read only for validation: if either is missing, the JSON
	        // exception makes the result -1 too.
	        int versionCode = mStatusJson.getInt("versionCode");
	        String versionName = mStatusJson.getString("versionName");
	        ret = mStatusJson.getInt("status");

	        
	    } catch (JSONException e) {
	        e.printStackTrace();
	        ret = K_APP_NOT_INSTALLED;
	        
	    }
        
	    return ret;

	}

	/**
	 * autoSave false only updates memory; the download loop uses this so progress is not written
	 * to disk on every chunk.
	 */
	public static void setStatus(int status, boolean autoSave){

	    try{
	        mStatusJson.put("status", status);
	        if(autoSave){
	            saveDownloadRecordString();
	        }
	    }catch(JSONException e){
	        e.printStackTrace();
	        
	    }
	    
	}

	public static void setVersionInfo(int versionCode, String versionName, boolean autoSave){
	    try{
	        mStatusJson.put("versionCode", versionCode);
	        mStatusJson.put("versionName", versionName);
	        if(autoSave){
	            saveDownloadRecordString();
	        }
	    }catch(JSONException e){
	        e.printStackTrace();
	        
	    }
	}


	/**
	 * Unlike getDownloadInstallStatus, only the status key needs to be present here.
	 */
	public static int getStatus()
	{
		int status;
		try {
	        status = mStatusJson.getInt("status");	        
	    } catch (JSONException e) {
	        e.printStackTrace();
	        status = K_APP_NOT_INSTALLED;
	    }

		return status;
	}

	public static void installApp(File f) {
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
	        Uri contentUri = FileProvider.getUriForFile(
	                mMainActivity,
	                mMainActivity.getPackageName() + ".provider",
	                f);
	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");

	    } else {
	        intent.setDataAndType(
	                Uri.fromFile(f),
	                "application/vnd.android.package-archive"
	        );
	    }

	    mMainActivity.startActivityForResult(intent, 33);
	    // The process ends right after the installer activity is started, so no code after
	    // installApp runs in this process.
	    android.os.Process.killProcess(android.os.Process.myPid()); // 确保退出程序执行APK安装
	}

	/**
	 * Returns the File at parentDir/curDir/destFileName, or null only if an IOException occurs; an
	 * existing file is deleted and a missing one created empty, and FileOutputStream later creates
	 * or truncates it.
	 */
	private static File tryToPrepareDestFile(String parentDir, String curDir, String destFileName){
		File fileRet = null;
		try{
		    File parentDirFile = new File(parentDir + "/" + curDir);
		    if (!parentDirFile.exists()) {
		        parentDirFile.mkdirs();
		    }
		    File destFile = new File(parentDir + "/" + curDir + "/" + destFileName);
		    if (!destFile.exists()) {
		        destFile.createNewFile();
		    }
		    else
		    {
		        destFile.delete();
		    }
		    fileRet = destFile;

		}catch(IOException e){
		    e.printStackTrace();
		    fileRet = null;
		}

		return fileRet;

	}

	/**
	 * Handler(Callback) binds to the Looper of the thread that first loads this class, so the
	 * install step runs there rather than on the download thread.
	 */
	public static Handler handler = new Handler(new Handler.Callback(){

	    @Override
	    public boolean handleMessage(Message msg){
	        if(msg.what == mMessageHandlerId){

	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//判读版本是否在8.0以上
	                // From Android 8 the app needs the per-app permission to install unknown
	                // sources; without it the settings page for this package is opened first.
	                boolean isOk = mMainActivity.getPackageManager().canRequestPackageInstalls();
	                if(isOk){
	                    installApp((File)msg.obj);
	                }else{
	                    /**
	                     * 打开允许安装未知来源应用的设置页
	                     */
	                    Uri packageURI = Uri.parse("package:" + mMainActivity.getPackageName());
	                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,packageURI);
	                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    mMainActivity.startActivity(intent);
	                    installApp((File)msg.obj);
	                }
	            } else {
	                installApp((File)msg.obj);
	            }
	        }
	        // Returning false lets the Handler also run its own handleMessage.
	        return false;
	    }
	});

	public static void downloadInstallApp(final String url, final int versionCode, final String versionName){
		
		Log.d("born app", "downloadInstallApp url = " + url + ", versionCode = " + versionCode + ", versionName = " + versionName); 
		// The version is stored without saving; setStatus(0, true) then saves both together,
		// marking a download at 0 percent.
		setVersionInfo(versionCode, versionName, false);
		setStatus(0, true);

		new Thread(new Runnable() {

	        @Override
	        public void run() {
	            FileOutputStream fos = null;
	            InputStream is = null;
	            HttpURLConnection con = null;
	            String destFileName = "destApp_X.X.apk";
	            String curDir = "Apk3";
	            String writableFilePath = Cocos2dxHelper.getCocos2dxWritablePath();
	            // Android 7 and later use the Cocos2d-x writable path; older versions try external
	            // storage first and fall back to the writable path if creating the file fails.
	            File destFile = tryToPrepareDestFile(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? writableFilePath : Environment.getExternalStorageDirectory().getAbsolutePath(), curDir, destFileName);
	            if (destFile == null) {
	                destFile = tryToPrepareDestFile(writableFilePath, curDir, destFileName);
	                if (destFile == null) {
	                    Log.e("born app", "can't create dest file");
	                    
	                    return ;
	                }
	            }

	            try {
	                URL mURL = new URL(url);

	                con = (HttpURLConnection) mURL.openConnection();

	                // getContentLength returns -1 when the server gives no length, which turns off
	                // the progress updates below.
	                int fileLength = con.getContentLength();
	                Log.e("born app","file size " + fileLength);

	                is = con.getInputStream();
	                fos = new FileOutputStream(destFile);
	                byte[] data = new byte[2 * 1024];
	                int downLoadFileSize = 0;
	                int len = 0;
	                while ((len = is.read(data)) != -1) {
	                    fos.write(data, 0, len);
	                    downLoadFileSize = downLoadFileSize + len;
	                    Log.e("born app","download file size = " + (downLoadFileSize / 1024) + "KB / " + (fileLength / 1024) + "KB");
	                    if (fileLength > 0) {
	                        // Multiplying as long avoids int overflow; e.g. 1536 of 3072 bytes
	                        // gives 153600 / 3072 = 50 percent.
	                        setStatus((int)(downLoadFileSize*100L/fileLength), false);
	                    }
	                }
	                // 下载完成
	                if (downLoadFileSize > 0 && (downLoadFileSize == fileLength || fileLength < 0)) {
                    		setStatus(K_APP_ALREADY_DOWNLOADED, true);
	                    Log.e("born app","更新文件下载完成！");		                        
	                    Message msg = new Message();
	                    msg.what = mMessageHandlerId;
	                    msg.obj = destFile;
	                    // The finished file goes to handler instead of being installed from this
	                    // worker thread.
	                    handler.sendMessage(msg);
	                } else {
	                    setStatus(K_APP_NOT_INSTALLED, true);
	                }
	            } catch (IOException e) {
	                e.printStackTrace();
	                // Any network or file error resets the saved status to -1.
	                setStatus(K_APP_NOT_INSTALLED, true);
	            } finally {
	                // Both streams are closed whatever the outcome; an error closing them is only
	                // printed.
	                try {
	                    if (fos != null) {
	                        fos.close();
	                    }
	                    if (is != null) {
	                        is.close();
	                    }
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
    	}).start();
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which leaves packageInfo
	 * null and yields false.
	 */
	public static boolean isAppInstalled(String bundleId){

		if(bundleId == null || bundleId.isEmpty()){
			return false;
		}


		PackageInfo packageInfo = null;
	        try {
	            packageInfo = mMainActivity.getPackageManager().getPackageInfo(bundleId, 0);
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }
	        if (packageInfo == null) {
	            return false;
	        }

	    
	    return true;
	}

	/**
	 * Returns -1 for a null, empty or not installed package, else its integer versionCode.
	 */
	public static int getInstalledPackageCode(String bundleId){

		if(bundleId == null || bundleId.isEmpty()){
			return -1;
		}


		PackageInfo packageInfo = null;
	        try {
	            packageInfo = mMainActivity.getPackageManager().getPackageInfo(bundleId, 0);
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }
	        if (packageInfo == null) {
	            return -1;
	        }
	        else {
	            return packageInfo.versionCode;
	        }

	    
	}

	/**
	 * Any exception while resolving or starting the launch intent is printed and ignored, so a
	 * caller gets no signal of failure.
	 */
	public static void launchApp(String packageName) {
	    try {
	    	Log.d("born app", "launchApp " + packageName); 
	        Intent intent = mMainActivity.getPackageManager().getLaunchIntentForPackage(packageName);
	        mMainActivity.startActivity(intent);
	    } catch (Exception e) {
	                e.printStackTrace();
	    }
	}

	


}
