/*
 * Stand-in for the support library's ActivityCompat, which no registry here serves: only the member
 * that the app calls, handing on to the platform.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
