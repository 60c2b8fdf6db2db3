/*
 * Cordova plugin that can wipe the app's private data and relaunch, and can prompt for microphone
 * and phone-call permissions. On initialize, the data is wiped automatically if the package was
 * installed or updated within the last two minutes. execute maps three action names to these
 * routines and returns false for any other name. Permission checks run on Cordova's thread pool,
 * and the callback context is never answered.
 */
package com.elnebex.androidutils;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class AndroidUtils extends CordovaPlugin {

  private static String TAG = "AndroidUtils";

  private static final String REQUEST_MICROPHONE = Manifest.permission.RECORD_AUDIO;
  private static final String REQUEST_PHONE_CALL = Manifest.permission.CALL_PHONE;

  private final int PERMISSIONS_CODE_MICROPHONE = 1;
  private final int PERMISSIONS_CODE_PHONECALL = 2;


  public AndroidUtils() {}

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    Log.d(TAG, "Running Android Utils plugin");

    if (shouldCleanUserData()) {
      cleanUserData();
    }




  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
      if ("clearUserData".equals(action)) {
          Log.d(TAG, "clearing user data [java]");

          // The wipe runs before the restart because System.exit ends the process, so execute
          // never returns for this action.
          cleanUserData();

          restartApp();
      } else if ("askMicPermission".equals(action)) {
          Log.d(TAG, "Checking microphone permission");
          askForMicrophonePermission();
      } else if ("askPhoneCallPermission".equals(action)) {
          Log.d(TAG, "Checking phone call permission");
          askForPhoneCallPermission();
      } else {
          return false;
      }
      return true;
  }

  private void restartApp() {
      // schedule a relaunch of the activity in one second, then exit the process.
      Intent mStartActivity = new Intent(getApplicationContext(), cordova.getActivity().getClass());
      // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this id. The alarm is held by
      // AlarmManager, so it still fires after the process exits. RTC uses wall-clock time and does
      // not wake a sleeping device.
      int mPendingIntentId = 123456;
      PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
      AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
      mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
      System.exit(0);
  }


  private Context getApplicationContext() {
    return cordova.getActivity().getApplicationContext();
  }

  private void cleanUserData() {
    // the app's private data directory is the parent of its cache directory
    File cache = getApplicationContext().getCacheDir();

    File appDir = new File(cache.getParent());

    Log.d(TAG, "Cleaning User Data");
    if (appDir.exists()) {
      String[] children = appDir.list();
      for (String s : children) {
        // The "lib" entry is kept, and every other child of the data directory, including the
        // cache directory, is deleted recursively.
        if (!s.equals("lib")) {
          deleteDir(new File(appDir, s));
          Log.i("TAG", "File /data/data/APP_PACKAGE/" + s + " DELETED");
        }
      }
    }
  }

  /**
   * Depth-first: children are deleted before their directory, and the walk stops at the first
   * failure and returns false. A plain file falls straight through to delete().
   */
  private static boolean deleteDir(File dir) {
    if (dir != null && dir.isDirectory()) {
      String[] children = dir.list();
      for (String child : children) {
        boolean success = deleteDir(new File(dir, child));
        if (!success) {
          return false;
        }
      }
    }
    return dir.delete();
  }


  private boolean shouldCleanUserData() {
    // 60 × 2 × 1000 = 120000 ms. Math.abs also accepts an update time slightly in the future, for
    // example after a clock change.
    long twoMinutes = 60 * 2 * 1000;
    return Math.abs(System.currentTimeMillis() - lastUpdateTime()) < twoMinutes; // within two minutes of an install or update, clean previous user data
  }

  private long lastUpdateTime() {
    PackageManager pm = getApplicationContext().getPackageManager();
    String pkg = getApplicationContext().getPackageName();
    long lastUpdateTime = 0;
    try {
      lastUpdateTime = pm.getPackageInfo(pkg, 0).lastUpdateTime;
      Log.d(TAG, "Last update time: " + new Date(lastUpdateTime));
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // A lookup failure returns 0, which puts the difference far beyond two minutes, so no wipe
    // happens.
    return lastUpdateTime;
  }

  private void askForMicrophonePermission() {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        // The request is made only when the permission is missing, so a granted permission shows
        // no dialog. The outcome goes to the activity with request code 1.
        if (ContextCompat.checkSelfPermission(cordova.getContext(), REQUEST_MICROPHONE) != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(cordova.getActivity(), new String[] {REQUEST_MICROPHONE}, PERMISSIONS_CODE_MICROPHONE);
        }
      }
    });
  }

  private void askForPhoneCallPermission() {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        if (ContextCompat.checkSelfPermission(cordova.getContext(), REQUEST_PHONE_CALL) != PackageManager.PERMISSION_GRANTED) {
          // The same pattern as the microphone request, here with CALL_PHONE and request code 2.
          ActivityCompat.requestPermissions(cordova.getActivity(), new String[] {REQUEST_PHONE_CALL}, PERMISSIONS_CODE_PHONECALL);
        }
      }
    });
  }

}
