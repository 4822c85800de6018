package sa.tordator.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for the permissions that MainActivity's buttons and service need, with the request codes
 * in Constants, and runs each action once they are held.
 */
public class DefaultPermissionsManager implements PermissionsManager {

    @Override
    public void ensureLocationAndPhoneStatePermissions(Activity activity, Runnable onPermissionsGranted) {
        if (isGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                && isGranted(activity, Manifest.permission.READ_PHONE_STATE)) {
            onPermissionsGranted.run();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE}, Constants.RC_REQUEST_STARTUP);
        }
    }

    @Override
    public void ensureCallPhonePermission(Activity activity, Runnable onPermissionGranted) {
        if (isGranted(activity, Manifest.permission.CALL_PHONE)) {
            onPermissionGranted.run();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE},
                    Constants.RC_REQUEST_CALL_PHONE);
        }
    }

    /**
     * Only a result in which every permission was granted runs anything: the call-phone request
     * runs the first Runnable (the stored click), the startup request the second and then asks
     * for background location, the background location request the third.
     */
    @Override
    public void handleRequestPermissionsResult(Activity activity,
                                               int requestCode,
                                               String[] permissions,
                                               int[] grantResults,
                                               Runnable onAllPermissionsGranted,
                                               Runnable onStartupPermissionsGranted,
                                               Runnable onBackgroundLocationPermissionGranted) {
        if (grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (requestCode == Constants.RC_REQUEST_CALL_PHONE) {
            onAllPermissionsGranted.run();
        } else if (requestCode == Constants.RC_REQUEST_STARTUP) {
            onStartupPermissionsGranted.run();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && !isGranted(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        Constants.RC_REQUEST_BACKGROUND_LOCATION);
            }
        } else if (requestCode == Constants.RC_REQUEST_BACKGROUND_LOCATION) {
            onBackgroundLocationPermissionGranted.run();
        }
    }

    private static boolean isGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
