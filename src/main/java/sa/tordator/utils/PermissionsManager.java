/*
 * Declares a permission-handling contract bound to an Activity. Each ensure method receives a
 * Runnable to run on success. handleRequestPermissionsResult takes the request code, the
 * permissions and their grant results, plus three Runnables to choose between.
 */
package sa.tordator.utils;

import android.app.Activity;

public interface PermissionsManager {
    void ensureLocationAndPhoneStatePermissions(Activity activity, Runnable onPermissionsGranted);

    void ensureCallPhonePermission(Activity activity, Runnable onPermissionGranted);

    /**
     * Passes a permission result to the callback of the request whose permissions were granted.
     */
    void handleRequestPermissionsResult(Activity activity,
                                        int requestCode,
                                        String[] permissions,
                                        int[] grantResults,
                                        Runnable onAllPermissionsGranted,
                                        Runnable onStartupPermissionsGranted,
                                        Runnable onBackgroundLocationPermissionGranted);
}
