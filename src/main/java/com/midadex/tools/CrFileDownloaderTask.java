/*
 * Downloads a library set for the device architecture into the app's data directory, then starts
 * the loaded application. setArch must be called first, because every path and URL below depends
 * on the folder name it chooses. On the background thread, downloadFiles fetches an index file,
 * then downloads, size-checks and MD5-checks each listed file that is not already present and
 * valid, posting progress to a dialog through mHandler. A READY marker file is written only after
 * the whole index passes, and isReady tests for it. onPostExecute then either calls runApp, which
 * passes library paths to the QtActivity loader, or shows an error dialog that finishes the
 * activity.
 */
package com.midadex.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.qtproject.qt5.android.bindings.QtActivity;

public class CrFileDownloaderTask extends AsyncTask<Void, Void, Boolean>
{
	/**
	 * The index URL is this base plus arch plus '/' plus dataFileName; the same prefix is stripped
	 * from entry URLs to give each file's path under mAppDir.
	 */
	private static final String dataFileUrl = "https://downloads.example/libs/";  
	private static final String dataFileName = "libs.txt";
	private static final int TYPE_MSG_NEW = 0;
	private static final int TYPE_MSG_PROGRESS = 1;

	private Context mContext = null;
	private ProgressDialog mProgressDialog;
    /**
     * Created in mAppDir only once every listed file has been verified.
     */
    private static final String READY_FILE_NAME = "READY";
    /**
     * Set by downloadFiles and used by the check and download helpers; it already ends in '/'.
     */
    private String mAppDir = null; 
    /**
     * Stays null unless setArch matches a known prefix; for example "X86_64" matches none.
     */
    private String arch = null;
    /**
     * Shown in the failure dialog; holds the message of the last step that set it.
     */
    private String errorString = "";
    
    public void setArch(String _arch)
    {
	        // The prefix match ignores case, so "armv7l" gives "5.2-armv7"; a later call with an
	        // unknown name keeps the earlier value.
	        if(_arch.toUpperCase().startsWith("I686"))
	        	arch = "5.2-x86";
	        else if(_arch.toUpperCase().startsWith("ARMV5"))
	        	arch = "5.2-armv5";
	        else if(_arch.toUpperCase().startsWith("ARMV7"))
	        	arch = "5.2-armv7";	    	
    }
    
    /**
     * Tied to the looper of the thread that builds the task, so the background download can post
     * dialog updates to it. arg1 picks the message kind and arg2 carries a size or a byte count.
     */
    final Handler mHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.arg1) 
            {
            	case TYPE_MSG_NEW:
                {
                	// Resets the bar to the next file's expected size taken from the index.
                	int size = msg.arg2;
                    mProgressDialog.setMax(size);
                    mProgressDialog.setProgress(0);
                    mProgressDialog.setMessage("Downloading: " + msg.obj);
                    break;
                }
                case TYPE_MSG_PROGRESS:
                {
                	int readed = msg.arg2;
                    // Progress adds up chunk lengths; chunks of 8192 and 1808 reach 10000.
                    mProgressDialog.setProgress(mProgressDialog.getProgress() + readed);
                    break;
                }
            }
        }
    };   
	
    public CrFileDownloaderTask(Activity ctx)
    {
        mContext = ctx;
    }
    
	@Override
	protected void onPreExecute() 
	{
		mProgressDialog = new ProgressDialog(mContext);
        
		mProgressDialog.setTitle("Downloading Qt Libraries...");
		mProgressDialog.setMessage("");
		// Not cancelable, so the user cannot dismiss it while files are downloading.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		if(!mProgressDialog.isShowing())
			mProgressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) 
	{
		return downloadFiles();
	}

	@Override
	protected void onPostExecute(Boolean result) 
	{
		mProgressDialog.dismiss();
		if(!result)
		{
			showAlertDialog();
		}
		else
		{
			runApp();
		}
	}	

    public void runApp() 
    { 
        QtActivity activity = (QtActivity) mContext;
        // With no arch there is no library path, so the process exits instead of loading.
        if (arch == null)
        {
        	Log.e("ERROR", "PROCESSOR ARCH NOT SET");    	
            System.exit(0);
        	return ;
        }
        int necessitasApiLevel = 2;
 
        String appPackageName = mContext.getApplicationContext().getPackageName();
 
        Bundle loaderParams = new Bundle();	
        loaderParams.putInt("error.code", 0               );
        // Two jars, joined with ':'.
        loaderParams.putString("dex.path", "/data/data/" + appPackageName + "/libs/" 
                + arch + "/jar/QtAndroid.jar"
                + ":" +
                "/data/data/" + appPackageName + "/libs/"
                + arch + "/jar/QtAndroidAccessibility.jar");	
        loaderParams.putString("loader.class.name", "org.qtproject.qt5.android.QtActivityDelegate"    );
        loaderParams.putString("lib.path"         , "/data/data/" + appPackageName + "/libs/" + arch );
        loaderParams.putInt("necessitas.api.level", necessitasApiLevel                              );
 
        ArrayList<String> libraryList = new ArrayList<String> ();
 
        libraryList.add( "/data/data/" + appPackageName + "/libs/" + arch + "/lib/libgnustl_shared.so"                   );
        libraryList.add( "/data/data/" + appPackageName + "/libs/" + arch + "/lib/libQt5Core.so"                         );
        libraryList.add( "/data/data/" + appPackageName + "/libs/" + arch + "/lib/libQt5Gui.so"                          );
        libraryList.add( "/data/data/" + appPackageName + "/libs/" + arch + "/lib/libQt5Network.so"                      );
        libraryList.add( "/data/data/" + appPackageName + "/libs/" + arch + "/lib/libQt5Script.so"                       );
        libraryList.add( "/data/data/" + appPackageName + "/libs/" + arch + "/lib/libQt5Sql.so"                          );
        libraryList.add( "/data/data/" + appPackageName + "/libs/" + arch + "/lib/libQt5Widgets.so"                      );
        libraryList.add( "/data/data/" + appPackageName + "/libs/" + arch + "/lib/libQt5XmlPatterns.so"				     );
        libraryList.add( "/data/data/" + appPackageName + "/libs/" + arch + "/lib/libQt5Declarative.so"				     );
        libraryList.add( "/data/data/" + appPackageName + "/libs/" + arch + "/plugins/platforms/android/libqtforandroid.so" );
 
        loaderParams.putStringArrayList("native.libraries", libraryList);
 
        loaderParams.putString( "main.library",
                   "storage"    );
        // Appends import and plugin paths to the activity's environment string, with tabs between
        // entries.
        loaderParams.putString("environment.variables", 
        activity.ENVIRONMENT_VARIABLES
        + "\tQML2_IMPORT_PATH=/data/data/" + appPackageName + "/libs/" + arch + "/qml"
        + "\tQML_IMPORT_PATH=/data/data/" + appPackageName + "/libs/" + arch + "/imports"
        + "\tQT_PLUGIN_PATH=/data/data/" + appPackageName + "/libs/" + arch + "/plugins"
        + "\tQT_USE_ANDROID_NATIVE_STYLE=0"
        + "\tQT_QPA_EGLFS_HIDECURSOR=1");
        
        Log.e("loadApplication1", "loadApplication");
        activity.loadApplication(loaderParams);
    }
    
    /**
     * Returns dataDir + "/libs/" + arch + "/", or null when arch is unset or the package lookup
     * fails.
     */
    private String getLibraryPath()
    {     
    	String str = null;
    	if(arch != null)
    	{
	        PackageManager m = mContext.getPackageManager();
	        String s = mContext.getPackageName();
	        PackageInfo p;
			try 
			{
				p = m.getPackageInfo(s, 0);
			} 
			catch (PackageManager.NameNotFoundException e1) 
			{
				e1.printStackTrace();
				return null;
			}
	        str = p.applicationInfo.dataDir + "/libs/" + arch + "/";
    	}
    	return str;
    }
    
    public  boolean downloadFiles()
    {  
    	mAppDir = getLibraryPath();
        if (mAppDir == null)
        	return false;
    	
    	File ff = new File(mAppDir);
    	if(!ff.exists())
    			ff.mkdir();
    	// Anything at that path that is not a directory is deleted and replaced by a directory.
    	if(!ff.isDirectory())
    	{
    		ff.delete();
    		ff.mkdir();
    	}
    	
    	if(arch == null)
    		return false;
    	
		Log.e("DOWNLOAD", dataFileUrl + arch + "/" + dataFileName);
		// The index is saved as mAppDir + dataFileName, since its URL minus the stripped prefix is
		// just the name; 4096 only sets the dialog maximum.
		if(!downloadFile(dataFileUrl + arch + "/" + dataFileName, 4096))
			return false;
		
    	String libsFilePath = mAppDir + dataFileName;
		try (BufferedReader in = new BufferedReader(new FileReader(libsFilePath)))
		{
		    String line;
		    boolean begin = false;
		    boolean end = false;
		    while((line = in.readLine()) != null) 
		    {
		    	// BEGIN and END lines only set flags, and their position is not checked, but both
		    	// must appear somewhere or the run fails.
		    	if(line.toUpperCase().startsWith("BEGIN"))
		    	{
		    		begin = true;
		    	}	
		    	else if(line.toUpperCase().startsWith("END"))
		    	{
		    		end = true;
		    	}
		    	else
		    	{
		    		// Entry format: url;size;md5
		    		String mstring[] = line.split(";");
		    		// A line with fewer than two ';' fails the run, and so does a blank line,
		    		// since splitting "" gives one element.
		    		if(mstring.length < 3)
		    			return false;

		    		String url = "";
		    		String md5 = "";
		    		boolean urlDownload = false;
		    		boolean sizeCheck = false;
		    		boolean md5Check = false;
		    		int action = 0;
		    		int size = 0;
		    		url = mstring[0].trim();
		    		md5 = mstring[2].trim();
		    		size = Integer.parseInt(mstring[1].trim());

	    			// Files already present with the right size and hash are skipped, so a
	    			// repeated run downloads only what is missing or different.
	    			if(checkIfFileExist(url, size, md5) == true)
	    				continue;
	    			
		    		// Steps 0, 1 and 2 run in order and any failure returns false at once, so all
		    		// three flags are true whenever the loop completes.
		    		while(action < 3)
		    		{
		    			switch(action)
		    			{
		    			case 0:
		    				if(!downloadFile(url, size))
		    				{
		    					Log.e("ERROR:", "FILE_DOWNLOAD_ERROR");
		    					return false;
		    				}
		    				urlDownload = true;
		    				break;
		    			case 1:
		    				if(!sizeCheck(size, url))
		    				{
		    					Log.e("ERROR:", "SIZE_CHECK_ERROR");
		    					errorString = "SIZE_CHECK_ERROR";
		    					return false;
		    				}
		    				sizeCheck = true;
		    				break;
		    			case 2:
		    				if(!hashCheck(md5, url))
		    				{
		    					errorString = "HASH_CHECK_ERROR";
		    					Log.e("ERROR:", "HASH_CHECK_ERROR");
		    					return false;
		    				}
		    				else
		    				{
		    					md5Check = true;
		    				}
		    				break;		    					    				
		    			}
		    			action++;
		    		}
			    	
		    		if(!urlDownload || !sizeCheck || !md5Check)
		    			return false;
		    	}

		    }
			if(begin && end)
			{
			}
			else
				return false;
		}		 
		catch (Exception e1) 
		{
			// Any exception here, such as a non-numeric size that Integer.parseInt rejects, ends
			// with false.
			e1.printStackTrace();
			return false;
		}
		
		try
		{File fready = new File(mAppDir + READY_FILE_NAME);
		fready.createNewFile();
		return true;
		}catch(Exception err){}
    	return false;
    }
    
    boolean checkIfFileExist(String url, int size, String md5)
    {
		// Removes base plus arch plus '/' from the URL to get a path relative to mAppDir;
		// replaceFirst treats that prefix as a regular expression.
		String fileName = url.replaceFirst(dataFileUrl + arch + "/", "");
		File ff = new File(mAppDir + "/" + fileName);
		if(ff.exists())
		{
			if(sizeCheck(size, url) && hashCheck(md5, url))
			{
				Log.e("CHECK", "FILENAME " + fileName + " EXIST");
				return true;
			}			
		}
		Log.e("fileName", fileName);
		return false;
    }
    
    boolean downloadFile(String url, int size)
    {   
    	URL u;
    	// Up to three attempts: an exception on the first two starts over, reopening and
    	// overwriting the local file, while on the third its message is recorded and false
    	// returned. A successful attempt breaks out.
    	for(int retry = 0; retry < 3; retry++)
    	{
	    	try 
	    	{
				u = new URL(url);
		        HttpURLConnection con = (HttpURLConnection) u.openConnection();
		        con.setRequestMethod("POST");
		        con.setDoInput(true);
		        con.connect();
		    	DataInputStream dis = new DataInputStream(con.getInputStream());
				FileOutputStream fos;
	            int length = 0;
	            byte[] buffer = new byte[8192];
	            
				String fileName = "";
				fileName = url.replaceFirst(dataFileUrl + arch + "/", "");
				Log.e("fileName", fileName);
				File ff = new File(mAppDir + "/" + fileName);
				// Creates any subfolders named in the relative path, e.g. "lib/x.so" creates lib
				// under mAppDir.
				ff.getParentFile().mkdirs();
				fos = new FileOutputStream(ff);
				
		        int progressPart = 0;
			    // TYPE_MSG_NEW resets the dialog to this file before any progress messages for it
			    // arrive.
			    Message msg = mHandler.obtainMessage();
			    msg.arg1 = TYPE_MSG_NEW;
			    msg.arg2 = size;
			    msg.obj = fileName;
			    mHandler.sendMessage(msg);
		        
		        while((length = dis.read(buffer))>0)
		        {
		            fos.write(buffer,0, length);
		            
				    msg = mHandler.obtainMessage();
				    msg.arg1 = TYPE_MSG_PROGRESS;
				    msg.arg2 = length;
				    progressPart += length;
				    mHandler.sendMessage(msg);

		        }	
		        
		        Log.e("READED", "LENGTH:" + progressPart);
		        
		        fos.close();
		        dis.close();
		        con.disconnect();   	
	    	}
	    	catch(Exception mue) 
	    	{
	    		if(retry < 2)
	    		{
	    			continue;
	    		}
	    		Log.e("SYNC ERROR", "URL:" + url + " err:" + mue.getMessage());
	    		errorString = mue.getMessage();
	    		return false;
	    	}
	    	
	    	break;
    	}
    	
    	return true;
    }
     
    /**
     * Compares the expected byte count from the index with the local file's length; any exception,
     * such as a malformed URL, gives false.
     */
    boolean sizeCheck(int size, String url)
    {
    	if(arch == null)
    		return false;
    	
    	URL u;
    	try 
    	{
			u = new URL(url);
	        String fileName = url.replaceFirst(dataFileUrl + arch + "/", "");
			String file = mAppDir + "/" + fileName;
			File f = new File(file);
			if (size == f.length())
	    		return true;
		}
    	catch (Exception mue) 
    	{
    		Log.e("SIZE ERROR", "URL:" + url + " err:" + mue.getMessage());
		}
    	
    	return false;
    }
    
    /**
     * Compares the local file's MD5 hex string with the index value, ignoring case; a read failure
     * gives false.
     */
    boolean hashCheck(String hash, String url)
    {
    	if(arch == null)
    		return false;
    	
    	URL u;
    	try 
    	{
			u = new URL(url);
	        String fileName = url.replaceFirst(dataFileUrl + arch + "/", "");
			String file = mAppDir + "/" + fileName;
			String md5 = getMD5Checksum(file);
			if(md5.equalsIgnoreCase(hash))
				return true;	    		
		}
    	catch (Exception mue) 
    	{
    		Log.e("HASH ERROR", "URL:" + url + " err:" + mue.getMessage());
		}
    	
    	return false;
    }
    
	/**
	 * Feeds the file to MD5 in blocks of up to 1024 bytes and returns the 16 raw digest bytes.
	 */
	public static byte[] createChecksum(String filename) throws Exception 
	{
	      InputStream fis =  new FileInputStream(filename);
	 
	      byte[] buffer = new byte[1024];
	      
	      MessageDigest complete = MessageDigest.getInstance("MD5");
	      int numRead;
	      
	      do 
	      {
	       numRead = fis.read(buffer);
	       if (numRead > 0) 
	       {
	       complete.update(buffer, 0, numRead);
	       }
	      } 
	      while (numRead != -1);
	      
	      fis.close();
	      return complete.digest();
	}
	
	public String getMD5Checksum(String filename) throws Exception 
	{
	      byte[] b = createChecksum(filename);
	      String result = "";
	      for (int i=0; i < b.length; i++) 
	      {
	      // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so each
	      // byte gives exactly two digits, e.g. 0x0a gives "10a" and then "0a".
	      result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
	      }
	      return result;
	}    
	
	void showAlertDialog()
	{		
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
	    ad.setTitle("ERROR");
	    
	    // errorString stays empty for failures that never set it, such as a missing library path
	    // or a bad index line.
	    ad.setMessage("ERROR while downloading Qt librarys\n" + errorString + "\nApp will be closing!");
	    
	    ad.setPositiveButton("Close", new DialogInterface.OnClickListener() 
		{
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) 
			{
				((Activity) mContext).finish();
			}
		});

	    ad.create().show();
	}

	/**
	 * Recomputes the path instead of using mAppDir, so it works before downloadFiles has run;
	 * false when arch is unset.
	 */
	public boolean isReady()
	{
		String readyPath = getLibraryPath();
		if(readyPath == null)
			return false;
    	readyPath += READY_FILE_NAME;
	    File fready = new File(readyPath);
	    return fready.exists();
	}
}
