package tw.org.lormevex

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Permission checks. Each calls back at once with whether the permission is granted now; a missing
 * permission is requested, and its answer arrives in the activity's onRequestPermissionsResult.
 */
object Ulits {

    const val REQUEST_LOCATION = 101
    const val REQUEST_INTERNET = 102
    const val REQUEST_STORAGE = 103

    /**
     * Whether location services are on (BLE scans find nothing without them). If they are off,
     * the system's location settings screen is opened.
     */
    @JvmStatic
    fun locationSourceSettingPermission(context: Context, activity: Activity, callback: (Boolean) -> Unit) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        val enabled = manager != null &&
                (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        if (!enabled) {
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
        callback(enabled)
    }

    @JvmStatic
    fun locationPermission(activity: Activity, callback: (Boolean) -> Unit) {
        permission(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_LOCATION, callback)
    }

    @JvmStatic
    fun internetPermission(activity: Activity, callback: (Boolean) -> Unit) {
        permission(activity, arrayOf(Manifest.permission.INTERNET), REQUEST_INTERNET, callback)
    }

    @JvmStatic
    fun storagePermission(activity: Activity, callback: (Boolean) -> Unit) {
        permission(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE, callback)
    }

    private fun permission(activity: Activity, permissions: Array<String>, requestCode: Int, callback: (Boolean) -> Unit) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        }
        callback(missing.isEmpty())
    }
}
