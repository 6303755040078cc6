/*
 * Hosts the plotter screen: onCreate shows the nfcstart layout, sets A_exit to 1 and finishes at
 * once if ActivityForExtend.exitStatus is set. Each onResume builds a display-sized bitmap and a
 * new PlotterView and makes that view the content, replacing the layout. onPause sets
 * PlotterView's static thread flag to false, and onDestroy recycles the bitmap, drops the view,
 * sets A_exit back to 0 and clears visibility slot 9.
 */
package tw.org.lormevex.morsensor_2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.view.PlotterView;

public class PlotterViewActivity extends ActivityForExtend {
    private static final String TAG = "PlotterViewActivity";

    /**
     * Set to 1 in onCreate and to 0 in onDestroy; being public and static, other classes can read
     * it.
     */
    public static int A_exit;

    PlotterView mainPlotter;
    Bitmap bitmap;
    public static String mDeviceAddress = "123";
    public static int counter;
    public static Activity mPlotterViewActivity;

    public static void closeActivity() {
        Log.e(TAG, "mPlotterViewActivity.finish()");
        if (mPlotterViewActivity != null)
            mPlotterViewActivity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.nfcstart);

        Log.e(TAG, "-- ON CREATE " + TAG + " --" + BLEControlActivity.mBLEControlActivity);

        A_exit = 1;
        mPlotterViewActivity = this;

        if (ActivityForExtend.exitStatus)
            finish();

    }

    private Bitmap catchDisplaySize() {
        // gather display pixel
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width  =  dm.widthPixels ;
        int height  =  dm.heightPixels ;

        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onPause() {
        // The flag is static, so this call does not target one view; onResume later builds a new
        // view.
        PlotterView.setIsThreadContinue(false);
        Log.e(TAG, "+ ON PAUSE " + TAG + " +");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "+ ON RESUME "+TAG +" +");
        setActivityPosition(9);
        // A new bitmap and view are made on every resume, so the plotter is sized to the current
        // display.
        bitmap = catchDisplaySize();
        mainPlotter = new PlotterView(this, bitmap);
        setContentView(mainPlotter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.e(TAG, "+ ON STOP " + TAG + " +");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.e(TAG, "+ ON DESTROY "+TAG+" +");

        //recycle to avoid memory leak
        if(bitmap!=null && !bitmap.isRecycled()){
            bitmap.recycle();
            System.gc();
            mainPlotter.clearFocus();
            mainPlotter = null;
        }
        A_exit =0;
        // Set visibility of Application activity to invisible
        ActivityForExtend.ActivityVisible[9] = false;
    }
}
