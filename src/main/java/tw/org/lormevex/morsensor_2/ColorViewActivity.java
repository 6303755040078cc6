/*
 * Fills the screen with a ColorView that draws into a bitmap the size of the display, with the
 * title bar hidden and the screen kept on. onCreate creates the bitmap and hands it to the view.
 * onDestroy recycles it and clears visibility slot 7, the same index that onCreate passes to
 * setActivityPosition.
 */
package tw.org.lormevex.morsensor_2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.view.ColorView;

public class ColorViewActivity extends ActivityForExtend {

    private static final String TAG = "ColorViewActivity";
    Bitmap bitmap;
    public static Activity mColorViewActivity;

    public static void closeActivity() {
        Log.e(TAG, "mColorViewActivity.finish()");
        if (mColorViewActivity != null)
            mColorViewActivity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "-- ColorViewActivity --");
        // requestWindowFeature method must be called before setContentView
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mColorViewActivity = this;
        setActivityPosition(7);
        bitmap = catchDisplaySize();
        setContentView(new ColorView(this, bitmap));
    }

    /**
     * Allocates an ARGB_8888 bitmap matching the display in pixels at four bytes each: a 1080 by
     * 1920 display needs about 8.3 MB.
     */
    public Bitmap catchDisplaySize() {
        // gather display pixel
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width  =  dm.widthPixels ;
        int height  =  dm.heightPixels ;

        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Frees the pixel memory when the screen is destroyed, so nothing may draw into this
        // bitmap afterwards.
        bitmap.recycle();
        System.gc();
        ActivityForExtend.ActivityVisible[7] = false;
    }
}
