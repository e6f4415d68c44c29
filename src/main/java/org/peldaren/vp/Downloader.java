/*
 * Runs a background worker that keeps asking native code for the next pending download, fetches
 * its URL over HTTP into the named file and reports the outcome back through a native callback.
 * Each instance starts its own thread on construction, and that thread loops for as long as the
 * process lives. The static helpers pick a cache directory, preferring the external app cache.
 * They migrate an older /sdcard/vpcache folder into it and mark it with .nomedia.
 */
package org.peldaren.vp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class Downloader implements Runnable {
    Thread runner;
    
    public Downloader() {
        runner = new Thread(this, "Downloader Thread");
        runner.start();
    }
    
    public void run() {
        for(;;) {
            // A handle of 0 means nothing is queued, and the thread then sleeps one second before
            // asking again.
            long download = getNextDownload();
            if(download != 0) {
                String url = getDownloadURL(download);
                String filename = getDownloadFilename(download);
                // A file already on disk counts as a successful download, and no request is made.
                if(new File(filename).exists()) {
                    runDownloadCallback(download, true);
                } else {
                    boolean result = downloadToFile(url, filename);
                    runDownloadCallback(download, result);
                }
            } else {
                try {
                    Thread.sleep(1000);
                } catch(InterruptedException e) {
                }
            }
        }
    }
    
    protected boolean downloadToFile(String sUrl, String filename) {
        InputStream is = null;
        FileOutputStream os = null;
        int count;
        
        try {
        	HttpURLConnection conn = (HttpURLConnection)(new URL(sUrl)).openConnection();
        	// The connect and each read give up after five seconds.
        	conn.setConnectTimeout(5000);
        	conn.setReadTimeout(5000);
        	conn.connect();
        	is = conn.getInputStream();
            os = new FileOutputStream(filename);
            byte buffer[] = new byte[1024];
            // read returns -1 at end of stream, which ends the copy.
            while((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
            return true;
        } catch(SocketTimeoutException e) {
            Log.i("PeldaRen", "Download of " + sUrl + " timed out.", e);
        } catch(IOException e) {
            Log.i("PeldaRen", "Download of " + sUrl + " failed.", e);
        } finally {
            try {
                if(os != null) os.close();
                if(is != null) is.close();
            } catch(IOException closeException) {
            }
        }
        // A partial file would later pass the exists check in run as a finished download.
        new File(filename).delete();
        return false;
    }
    
    private static File internalGetCachePath() {
        File cache;
        try {
            // It is looked up by reflection, so a platform without getExternalCacheDir lands in
            // the catch. The catch then builds the equivalent path under external storage by hand.
            Method getExternalCacheDir = Context.class.getMethod("getExternalCacheDir");
            cache = (File)getExternalCacheDir.invoke(VPApplication.getVpAppContext());
        } catch(Exception e) {
            Context context = VPApplication.getVpAppContext();
            cache = new File(Environment.getExternalStorageDirectory(), "/Android/data/" +
                context.getApplicationInfo().packageName + "/cache/");
            cache.mkdirs();
        }
        // getExternalCacheDir returns null when external storage is unavailable, and the internal
        // cache is then used.
        if(cache == null) {
            cache = VPApplication.getVpAppContext().getCacheDir();
        }
        return cache;
    }
    
    private static void moveFolderContents(File src, File dest) {
        for(File file : src.listFiles()) {
            file.renameTo(new File(dest, file.getName()));
        }
    }
    
    private static void cleanCache(File folder) {
        for(File file : folder.listFiles()) {
            if(file.isFile() || file.isHidden()) file.delete();
        }
    }
    
    @SuppressLint("SdCardPath")
    public static String getCachePath() {
        File cache = internalGetCachePath();
        if(cache == null) {
            cache = new File("/sdcard/vpcache");
            cache.mkdirs();
        } else {
            File oldcache = new File("/sdcard/vpcache");
            if(oldcache.exists()) {
                // Plain and hidden files are deleted first, so only visible subfolders are moved.
                // The final delete removes the old folder only if it ended up empty.
                cleanCache(oldcache);
                moveFolderContents(oldcache, cache);
                oldcache.delete();
            }
        }
        try {
            // An empty .nomedia file keeps the media scanner from indexing cached downloads, and
            // createNewFile leaves an existing one alone.
            new File(cache, ".nomedia").createNewFile();
        } catch(IOException e1) {
            e1.printStackTrace();
        }
        // Callers get the path with a trailing slash.
        return cache.getPath() + "/";
    }
    
    native long getNextDownload();
    native String getDownloadURL(long download);
    native String getDownloadFilename(long download);
    native void runDownloadCallback(long download, boolean result);
}
