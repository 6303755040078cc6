/*
 * Shows one sensor reading, truncated to two decimals, and picks one of six level images for it.
 * onCreate builds a full-screen, keep-awake layout, binds the views into static fields, has
 * DataTransform paint two backgrounds, and starts a battery refresh that repeats each second. The
 * static DisplayHCHOData reads the latest sample from DataTransform into the shared data array and
 * writes through those static views, so onCreate must have run before it is called. onDestroy
 * stops the battery loop.
 */
package tw.org.lormevex.morsensor_3_1;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.view.DisplayScreen;

public class HCHOViewActivity extends ActivityForExtend
{
    public static Activity mHCHOViewActivity;

    static ImageView im_hcho;
    static ImageView img_bettery;
    static ImageView img_Charging;

    static TextView tv_bettery;
    static TextView tv_HCHO;

    /**
     * Static, so it is shared by every instance of this screen rather than created per activity.
     */
    static Handler mHandler = new Handler();

    /**
     * Only data[0] is read; DisplayHCHOData replaces this array with whatever
     * DataTransform.getData returns.
     */
    static float[] data = new float[1];
    RelativeLayout mRelativeLayout;
    FrameLayout frame_main;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 應用程式取消標題
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 應用程式全螢幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 設定主LAYOUT
        setContentView(R.layout.activity_hchoview);

        // 設定要哪一個程式的顯示在哪一個LAYOUT上
        setActivityPosition(25);

        // 取得主LAYOUT的ACTIVITY
        mHCHOViewActivity = this;

        tv_HCHO = (TextView)this.findViewById(R.id.tv_HCHO);
        im_hcho = (ImageView)this.findViewById(R.id.im_hcho);
        img_bettery = (ImageView) findViewById(R.id.img_bettery);
        img_Charging = (ImageView) findViewById(R.id.img_Charging);
        tv_bettery = (TextView) findViewById(R.id.tv_bettery);
        // If BLEControlActivity.power is false the battery frame is hidden, though the loop still
        // updates its views.
        if (BLEControlActivity.power == false) {
            findViewById(R.id.Frame_power).setVisibility(View.GONE);
        }
        mRelativeLayout = (RelativeLayout) findViewById(R.id.mRelativeLayout);
        frame_main = (FrameLayout) findViewById(R.id.frame_main);

        DataTransform.setRelativeLayout(mHCHOViewActivity, mRelativeLayout, R.drawable.hcho_app_bg);
        DataTransform.setFrameLayout(mHCHOViewActivity, frame_main, R.drawable.hcho_app_main);

        // Starts the battery loop at once; it runs after the views it touches have been bound.
        mHandler.post(MeterDisplayBettery);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is static and outlives the activity, so the loop is removed here.
        mHandler.removeCallbacks(MeterDisplayBettery);
    }

    // 顯示Data值至螢幕上
    public static void DisplayHCHOData()
    {
        data = DataTransform.getData();
        // 避免出現負數
        if(data[0]< 0 )  {
            if(data[0]< 0 )  {
                data[0] = 0;
            }
        }

        // Truncates to two decimals: 0.1279 becomes (int)12.79 = 12, then 12 / 100.0 = 0.12.
        tv_HCHO.setText("" + (int)(data[0] * 100) / 100.0);

        // Ranges are checked in rising order, so each branch covers from the previous bound up to
        // its own: 0.3 falls in the second and gets level02. At 20 or above no branch matches and
        // the image keeps whatever was set last.
        if ( data[0] < 0.080 ) {
            DataTransform.setImageViewDrawable(mHCHOViewActivity, im_hcho, R.drawable.hcho_app_level01);
        }
        else if ( data[0] < 0.500 ) {
            DataTransform.setImageViewDrawable(mHCHOViewActivity, im_hcho, R.drawable.hcho_app_level02);
        }
        else if ( data[0] < 0.800 ) {
            DataTransform.setImageViewDrawable(mHCHOViewActivity, im_hcho, R.drawable.hcho_app_level03);
        }
        else if ( data[0] < 5.000 ) {
            DataTransform.setImageViewDrawable(mHCHOViewActivity, im_hcho, R.drawable.hcho_app_level04);
        }
        else if ( data[0] < 15.000 ) {
            DataTransform.setImageViewDrawable(mHCHOViewActivity, im_hcho, R.drawable.hcho_app_level05);
        }
        else if ( data[0] < 20.000 ) {
            DataTransform.setImageViewDrawable(mHCHOViewActivity, im_hcho, R.drawable.hcho_app_level06);
        }
    }

    final Runnable MeterDisplayBettery = new Runnable() {
        public void run()
        {
            if(DataTransform.PowerChargingStatus) {
                img_Charging.setVisibility(View.VISIBLE);
            }
            else {
                img_Charging.setVisibility(View.INVISIBLE);
            }
            tv_bettery.setText((int)DataTransform.PowerPercentage+" %");
            ViewGroup.LayoutParams layoutParams = img_bettery.getLayoutParams();
            // Bar width is PowerPercentage * 0.95 / DisplayScreen.time, truncated: 50 percent with
            // a time of 1 gives (int)47.5 = 47.
            layoutParams.width=(int)((DataTransform.PowerPercentage * 0.95) / DisplayScreen.time);
            img_bettery.setLayoutParams(layoutParams);
            // Reschedules itself once per second until onDestroy removes it.
            mHandler.postDelayed(this, 1000);
        }
    };
}
