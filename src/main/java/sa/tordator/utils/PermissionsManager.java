package sa.tordator.utils;

import android.app.Activity;

/**
 * Asks for runtime permissions and runs the callback once they are granted.
 */
public interface PermissionsManager {
    void ensureLocationAndPhoneStatePermissions(Activity activity, Runnable onPermissionsGranted);

    void ensureCallPhonePermission(Activity activity, Runnable onPermissionGranted);

    /**
     * Passes a permission result to one callback chosen by its outcome.
     */
    void handleRequestPermissionsResult(Activity activity,
                                        int requestCode,
                                        String[] permissions,
                                        int[] grantResults,
                                        Runnable onAllPermissionsGranted,
                                        Runnable onPermissionDeniedOnce,
                                        Runnable onPermissionDeniedTwice);
}
