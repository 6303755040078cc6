/*
 * Saves bitmaps as JPEG files and strings as text files into one fixed directory under external
 * storage, and handles the write-storage permission check and request. Callers use doSavePicture
 * or doSaveText, which go through saveToPictureFolder or saveToTextFolder to build the target
 * file, then saveBitmap or saveText to write it. Each successful write then broadcasts a
 * media-scan request through scanGallery. The held context serves toasts, permission checks and
 * broadcasts, while the activity is used for permission requests and log tags. Picture saving
 * needs the directory to exist already, whereas text saving creates it first.
 */
package tw.org.lormevex.dataManage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;

public class SaveFile {
    private Context context;
    private Activity activity;

    private static final String PERMISSION_WRITE_STORAGE =
            Manifest.permission.WRITE_EXTERNAL_STORAGE;

    public SaveFile(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * On API 23 and above this always starts a request for write-storage permission with request
     * code 200 and returns true, whether or not the permission is already held. Below that it
     * requests nothing and returns false. Pair it with hasPermission to avoid asking again.
     */
    public boolean needCheckPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            activity.requestPermissions(PERMISSIONS_STORAGE, 200);
            return true;
        }
        return false;
    }

    /**
     * Below API 23 the short circuit returns true without asking the system.
     */
    public boolean hasPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ActivityCompat.checkSelfPermission(context, PERMISSION_WRITE_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Only the first grant result is inspected, since the request from needCheckPermission
        // asks for exactly one permission under code 200.
        if (requestCode == 200 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(">>>", "取得授權，可以執行動作了");
        }
    }

    /**
     * Runs the save and shows a toast with the outcome only when show_message is true; the log
     * line is written either way.
     */
    public void doSavePicture(Bitmap snapshot, String fileName, boolean show_message) {
        //  儲存 bitmap 成功
        if (saveToPictureFolder(snapshot, fileName)) {
            if (show_message)
                Toast.makeText(context, "儲存 Bitmap 成功", Toast.LENGTH_SHORT).show();
            Log.i(activity.getClass().getSimpleName(), "儲存 Bitmap 成功");
        }
        //  儲存 bitmap 失敗
        else {
            if (show_message)
                Toast.makeText(context, "儲存 Bitmap 失敗", Toast.LENGTH_SHORT).show();
            Log.i(activity.getClass().getSimpleName(), "儲存 Bitmap 失敗");
        }
    }

    /**
     * 儲存圖像至 App 的 files 資料夾 (資料夾須已存在)
     */
    private boolean saveToPictureFolder(Bitmap bitmap, String myBmpName) {
        boolean isSaveSuccess = false;
        File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/tw.org.lormevex.morsensor_3/files/");
        Log.d(">>>", "Pictures Folder path: " + path.getAbsolutePath());
        // Unlike saveToTextFolder, this does not create the directory, so when it is missing the
        // call returns false without writing. A name of "snap" gives files/snap.jpg.
        if (path.exists()) {
            File file = new File(path, myBmpName + ".jpg");
            isSaveSuccess = saveBitmap(bitmap, file);
        }
        return isSaveSuccess;
    }

    /**
     * 儲存 Bitmap
     */
    private boolean saveBitmap(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            return false;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Uses JPEG at quality 100. A false return skips the flush and the scan, but the
            // finally block still closes the stream.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos))
                return false;
            fos.flush();
            // update gallery
            scanGallery(context, file);
            Log.d(">>>", "bmp path: " + file.getAbsolutePath());
            return true;
        } catch (Exception e) {
            Log.e(">>>", "save bitmap failed!");
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Asks the media scanner to index the file by broadcast; the method returns without waiting
     * for the scan.
     */
    private void scanGallery(Context context, File file) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        scanIntent.setData(uri);
        context.sendBroadcast(scanIntent);
    }

    /**
     * 儲存 Sensor Data
     */
    public void doSaveText(String data, String fileName, boolean show_message) {
        //  儲存 Sensor Data 成功
        if (saveToTextFolder(data, fileName)) {
            if (show_message)
                Toast.makeText(context, "儲存 Sensor Data 成功", Toast.LENGTH_SHORT).show();
            Log.i(activity.getClass().getSimpleName(), "儲存 Sensor Data 成功");
        }
        //  儲存 Sensor Data 失敗
        else {
            if (show_message)
                Toast.makeText(context, "儲存 Sensor Data 失敗", Toast.LENGTH_SHORT).show();
            Log.i(activity.getClass().getSimpleName(), "儲存 Sensor Data 失敗");
        }

    }

    /**
     * 儲存文字檔案
     */
    private boolean saveToTextFolder(String data, String fileName) {
        boolean isSaveSuccess = false;

        File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/tw.org.lormevex.morsensor_3/files/");
        // The result of mkdirs is ignored. If creation fails, opening the stream in saveText
        // throws, which is caught there, and the save reports false.
        if (!path.exists()) {
            path.mkdirs();
        }
        // The name is used as given with no extension appended, so callers choose the suffix.
        File file = new File(path, fileName);
        isSaveSuccess = saveText(data, file);
        return isSaveSuccess;
    }

    /**
     * 儲存文字
     */
    private boolean saveText(String data, File file) {
        if (data == null || file == null) {
            return false;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // getBytes encodes with the platform default charset.
            fos.write(data.getBytes());
            fos.flush();
            // update gallery
            scanGallery(context, file);
            Log.d(">>>", "Text path: " + file.getAbsolutePath());
            return true;
        } catch (Exception e) {
            Log.e(">>>", "save text failed!");
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

}
