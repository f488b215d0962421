/*
 * Hosts the Qt reader inside an Android activity and supplies the platform services it relies on:
 * turning the launch intent into a local path or URL, tracking window insets, switching
 * full-screen mode and opening text in outside viewers. Content URIs are copied into a private
 * temp folder, which onDestroy empties. The lifecycle callbacks start and stop the root file
 * observer so that only one runs at a time. A timer started in onCreate polls the running services
 * and calls the native ForegrChanged while the activity is in the foreground.
 */
package com.garralor.reader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
	/**
	 * Event value passed to both the root observer and the single-path observer; it is a public,
	 * non-final static field.
	 */
	public static int FILE_CHANGED = 4040;

	RecursiveFileObserver fileObserver;
	SinglePathObserver pathObserver;

	/**
	 * Stable insets recorded by the listener installed in onCreate; they stay 0 until the first
	 * insets dispatch and are read through the cutout getters.
	 */
	int insetLeft, insetRight, insetTop, insetBottom;
	/**
	 * Set in onResume and cleared in onPause; the screenshot poll only notifies native code while
	 * it is true.
	 */
	boolean isForeground = false;

	@Override
    public void onStart() {
        super.onStart();
        if (isExternalStorageReadable()) {
            // The root observer watches for the events in the FILE_CHANGED mask. onPause stops
            // and clears it, so each onStart, or onResume after a pause alone, creates a fresh one.
            fileObserver = new RecursiveFileObserver("/", FILE_CHANGED);
            fileObserver.startWatching();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    detectScreenShotService(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().setStatusBarColor(0xFF005B95);
		}
		insetLeft = 0;
		insetRight = 0;
		insetTop = 0;
		insetBottom = 0;

		// Short-edges mode lets content extend into a display cutout, so the reader has to use the
		// inset getters to keep clear of it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}

		getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
				insetLeft = windowInsets.getStableInsetLeft();
				insetRight = windowInsets.getStableInsetRight();
				insetTop = windowInsets.getStableInsetTop();
				insetBottom = windowInsets.getStableInsetBottom();

				// Passing the insets on to the view keeps the default handling; the listener only
				// records the values.
				return view.onApplyWindowInsets(windowInsets);
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (isExternalStorageReadable()) {
		    if (fileObserver != null) {
		        fileObserver.stopWatching();
		        fileObserver = null;
		    }
		}
		isForeground = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setIntent(getIntent());
		if (fileObserver == null && isExternalStorageReadable()) {
			fileObserver = new RecursiveFileObserver("/", FILE_CHANGED);
			fileObserver.startWatching();
		}

		isForeground = true;
	}

	@Override
    public void onDestroy() {
		// Removes the copies made by getArgumentFromContent. Only direct children are deleted;
		// File.delete fails quietly on a non-empty subdirectory, which is then left in place.
		File dir = new File(getFilesDir() + "/temp/");
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					new File(dir, children[i]).delete();
				}
			}
		}

		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	    // Replacing the stored intent lets the next getArgument call return the newly delivered
	    // file.
	    setIntent(intent);
	}

	public String getArgument()
	{
		Intent intent = getIntent();
		if (intent == null)
			return "";

		// The intent is consumed here, so a second call returns "" until onNewIntent stores
		// another one.
		setIntent(null);

		Uri uri = intent.getData();
		if (uri == null)
			return "";

		// content URIs are copied to a readable local file, file URIs give their path and any
		// other scheme is returned as the full URI string.
		if (uri.getScheme().equals("content"))
			return getArgumentFromContent(uri);

		if (uri.getScheme().equals("file"))
			return uri.getPath();

		String url = uri.toString();
		return url == null ? "" : url;
	}

	public String getArgumentFromContent(Uri uri) {
	    File file = null;
	    String result = "";
	    String tempFolder = getFilesDir() + "/temp/";
	    String fileName;

	    // A name without an extension but with an octet-stream type comes back ending in ".sfdoc",
	    // which brings in the header check below.
	    fileName = getFileNameFromContent(uri);

		(new File(tempFolder)).mkdirs();

		FileOutputStream fos = null;
	    InputStream is = null;
	    try
	    {
			is = getContentResolver().openInputStream(uri);
			int count;
			byte[] data = new byte[4096];

			// Generic "sfdoc" content gets its real extension from the file header
	        if (fileName.endsWith("sfdoc")) {
                // Example: "book.sfdoc" whose header starts with "SPDF" becomes "book.sfmedia" if
                // "VideoFilesInfo" appears after offset 0, and "book.sfpdf" otherwise; any other
                // header, or a first read of 300 bytes or fewer, gives "book.bin". The header
                // string is built from the whole 4096-byte buffer.
                count = is.read( data );
                if (count > 300) {
                    String header = new String(data, StandardCharsets.UTF_8);
                    if (!header.isEmpty() && header.startsWith("SPDF")) {
                        if (header.indexOf("VideoFilesInfo") > 0) {
                            fileName = fileName.substring(0, fileName.length() - 3) + "media";
                        } else {
                            fileName = fileName.substring(0, fileName.length() - 3);
                            fileName += "pdf";
                        }
                    } else
                        fileName = fileName.substring(0, fileName.length() - 5) + "bin";
                } else
                    fileName = fileName.substring(0, fileName.length() - 5) + "bin";
            }
	        // The header read has consumed the start of the stream, so the URI is opened again to
	        // copy the file from its first byte.
	        releaseAutoCloseable(is);

	        is = getContentResolver().openInputStream(uri);

			File target = new File(tempFolder, fileName);
			// Canonical paths resolve ".." and similar segments, so a provider name such as "../x"
			// lands outside the temp folder and is rejected.
			String baseDir = new File(tempFolder).getCanonicalPath() + File.separator;
			if (!target.getCanonicalPath().startsWith(baseDir))
				throw new IOException("Invalid file name: " + fileName);
			file = target;
			fos = new FileOutputStream(file);

			while ((count = is.read(data)) > 0) fos.write(data, 0, count);
			result = file.getAbsolutePath();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// On any failure the result stays "" and a partly written copy is removed.
			if (file != null && file.exists()) file.delete();
		}
	    finally
	    {
			releaseAutoCloseable(fos);
			releaseAutoCloseable(is);
	    }

	    return result;
	}

	public void openTextFile(String filePath) {
		File file = new File(filePath);
		Uri uri = FileProvider.getUriForFile(this, "com.garralor.fileprovider", file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "text/plain");
		// setFlags replaces any earlier flags, so the read grant has to be added after it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return;
		}
	}

	public boolean hasEmailPermission() {
	    // Every permission group is scanned for a permission whose name ends with the email app's
	    // attachment-read permission; a group that throws is skipped.
	    List<PermissionGroupInfo> pgroups = getApplicationContext().getPackageManager().getAllPermissionGroups(0);
    	for (PermissionGroupInfo pginfo : pgroups) {
        	try {
            	List<PermissionInfo> permInfos = getApplicationContext().getPackageManager().queryPermissionsByGroup(pginfo.name, 0);
            	for (PermissionInfo permInfo : permInfos) {
                	if (permInfo.name.endsWith("com.android.email.permission.READ_ATTACHMENT")) {
                		return true;
             	   	}
            	}
        	} catch (Exception e) {
        	}
    	}
    	return false;
	}

	public boolean isExternalStorageManager() {
		// All-files access and its check came with Android 11; older versions need nothing more.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
	}

	public void requestAllFilesAccess() {
		if (isExternalStorageManager())
	        return;

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
		{
		    try {
		        // This opens the settings page for this package first; if it cannot be started,
		        // the general all-files-access list is opened instead.
		        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
		        intent.addCategory("android.intent.category.DEFAULT");
		        intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
		        startActivity(intent);
		    } catch (Exception e) {
		        Intent intent = new Intent();
		        intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
		        startActivity(intent);
		    }
		}
	}

    /**
     * Only one directory is watched at a time, so the previous observer is stopped before it is
     * replaced.
     */
    public void watchDirectoryChanges(String path) {
        if (!isExternalStorageWritable()) {
            return;
        }
        if (pathObserver != null) {
            pathObserver.stopWatching();
        }
        pathObserver = new SinglePathObserver(path, FILE_CHANGED);
        pathObserver.startWatching();
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public String getFileNameFromContent(Uri uri) {
	     Cursor cursor = null;

         String fileName = null;
         try {
             // The name comes from DISPLAY_NAME, then TITLE, then the last segment of the URI
             // path; if all three are missing or empty, the fixed fallback name is used.
             cursor = getContentResolver().query(uri, null, null, null, null);
             cursor.moveToFirst();
             int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
             if (nameIndex != -1)
                fileName = cursor.getString(nameIndex);
             int titleIndex = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
             if (fileName == null && titleIndex != -1)
                fileName = cursor.getString(titleIndex);
             if (fileName == null) {
                  String path = uri.getPath();
                  int dividerIndex = path.lastIndexOf('/');
                  if (dividerIndex != -1)
                     fileName = path.substring(dividerIndex + 1);
              }
             if (fileName == null || fileName.isEmpty())
                 return "downloadedcontent.pcdoc";

             String fileType = null;

             // A name ending in "." yields the extension ".", which is not empty, so no MIME-based
             // extension is added to it.
             int dotIndex = fileName.lastIndexOf(".");
             if (dotIndex != -1)
               fileType = fileName.substring(dotIndex);
             if (fileType == null || fileType.isEmpty()) {
               MimeTypeMap mime = MimeTypeMap.getSingleton();
               String type = getContentResolver().getType(uri);
               String extension = mime.getExtensionFromMimeType(type);
               if (type.startsWith("application/octet-stream"))
                  fileName += ".sfdoc";
               else if (extension != null)
                  fileName += "." + extension;
             }
             return fileName;
         } catch (Exception ex) {
            ex.printStackTrace();
         } finally {
             if (cursor != null) {
                 try {
                   cursor.close();
                 } catch (Exception ex) {
                 }
             }
         }
         // Reached only when the query or one of the lookups throws.
         return "downloadedcontent.pcdoc";
     }

     /**
      * Closes the object and ignores both null and any exception thrown by close.
      */
     public void releaseAutoCloseable(AutoCloseable obj) {
		if (obj == null)
			return;
		try { obj.close(); } catch (Exception ex) {}
	 }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

	public File getExternalStorageDir(Context context, String albumName) {
	    File file = new File(context.getExternalFilesDir(
	            Environment.DIRECTORY_PICTURES), albumName);
	    // Creates the album folder in the app-specific external Pictures directory when it is
	    // missing.
	    file.mkdirs();
		return file;
	}

    public void openReport(String report) {
        File file;
        if (!isExternalStorageWritable()) {
            return;
        }

        File storagePath = getExternalStorageDir(this, "Reports");
        try {
            // createTempFile gives each report its own name, "Report" followed by a number and
            // ".txt", so earlier reports are not overwritten.
            file = File.createTempFile("Report", ".txt", storagePath);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // getBytes uses the platform default charset.
                fos.write(report.getBytes());
            }
        } catch (Exception ex) {
            return;
        }

        Uri uri = FileProvider.getUriForFile(this, "com.garralor.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "text/plain");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return;
        }
    }

    /**
     * Returns the shorter side of the default display in pixels; for example, 1080 by 2340 gives
     * 1080.
     */
    public int screenSize()
	{
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		return width < height ? width : height;
	}

	/**
	 * The four cutout getters return the latest stable insets in pixels, or 0 before any insets
	 * have arrived.
	 */
	public int getBottomCutout()
	{
		return insetBottom;
	}

	public int getRightCutout()
	{
		return insetRight;
	}

	public int getLeftCutout()
	{
		return insetLeft;
	}

	public int getTopCutout()
	{
		return insetTop;
	}

    public void setFullScreenMode(final boolean onMode, final boolean modal) {

		(new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
				// On Android 11 and later only the status bar is hidden or shown, and the modal
				// flag has no effect.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			        if (onMode) {
			            getWindow().getDecorView().getWindowInsetsController().hide (WindowInsets.Type.statusBars());
			        } else {
			            getWindow().getDecorView().getWindowInsetsController().show (WindowInsets.Type.statusBars());
                    }
			    } else {
                    if (onMode) {
                        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                        View decorView = getWindow().getDecorView();
                        // Modal mode also hides the navigation bar and sets the full-screen window
                        // flag; non-modal mode only lays the content out behind both bars and
                        // clears that window flag.
                        if (modal) {
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                        } else {
                            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                        decorView.setSystemUiVisibility(uiOptions);
                    } else {
                        // 0 clears every system UI flag set by the branch above; the window flags go too.
                        getWindow().getDecorView().setSystemUiVisibility(0);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }
            }
        });
    }

    // Polls the running services and notifies native code while the system screenshot service runs in the foreground
    public void detectScreenShotService(final Activity activity){
        // The handler is tied to the looper of the thread that creates it, the UI thread when
        // onCreate calls this method.
        final Handler h = new Handler();
        final int delay = 3000;

        final ActivityManager am = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        h.postDelayed(new Runnable() {
            public void run() {
                // At most 200 running services are returned.
                List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(200);
                for (int i=0; i<rs.size(); i++) {
                	ActivityManager.RunningServiceInfo serviceInfo = rs.get(i);
                    // ForegrChanged is called once for each matching service on every poll, so
                    // native code is notified every 3 seconds for as long as the screenshot
                    // service keeps running.
                    if(serviceInfo.process.equals("com.android.systemui:screenshot") && isForeground) {
						ForegrChanged();
                    }
                 }
                // The runnable reposts itself, so polling repeats every 3000 ms until the activity
                // is destroyed.
                if (!activity.isDestroyed())
                    h.postDelayed(this, delay);
            }
        }, delay);
    }

    public native void ForegrChanged();
}
