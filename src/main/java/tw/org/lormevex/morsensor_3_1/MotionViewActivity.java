/*
 * Shows a 3D view drawn by MyGLRenderer over a background, along with three text readouts and a
 * battery indicator. onCreate builds a full-screen, keep-awake layout, sets up a translucent GL
 * surface above the window, and wires an initialization toggle and a clear button. Both buttons
 * work through the static MyGLRenderer.init flag. The static displayData writes three strings into
 * views bound in onCreate, so onCreate must run first. The GL surface follows the activity's pause
 * and resume, and the battery loop repeats every 30 seconds until onDestroy.
 */
package tw.org.lormevex.morsensor_3_1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.view.DisplayScreen;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.view.MyGLRenderer;

public class MotionViewActivity extends ActivityForExtend {

    Handler mHandler = new Handler();

    private static final String TAG = "MotionViewActivity";
    private static Context context;
    /**
     * Holds the latest instance; closeActivity finishes it and the init button uses it to load
     * drawables.
     */
    public static Activity mMotionViewActivity;

    static ImageView img_Charging, img_bettery;
    FrameLayout Frame_power;
    static TextView tv_bettery,tv_CO2;
    RelativeLayout relative_bg;

    public static Button btn_Calibration;
    private ImageButton btn_init;
    private GLSurfaceView GLView;

    public static Button btn_clear;
    View dialogView;
    AlertDialog.Builder builder;
    public static AlertDialog alert;

    public static TextView tv_data, tv_data2, tv_rawData, tv_C_data;
    public static TextView tv_raw,tv_angle2;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 應用程式取消標題
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 應用程式全螢幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 應用程式不休眠
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 設定主LAYOUT
        setContentView(R.layout.activity_rotation);

        // 設定要哪一個程式的顯示在哪一個LAYOUT上
        setActivityPosition(24);

        // 取得主LAYOUT的ACTIVITY
        mMotionViewActivity = this;
        context = this;

        relative_bg = (RelativeLayout) findViewById(R.id.relative_bg);
        DataTransform.setRelativeLayout(mMotionViewActivity, relative_bg, R.drawable.bosch_app_bg);

        tv_bettery = (TextView) findViewById(R.id.tv_bettery);
        img_bettery = (ImageView) findViewById(R.id.img_bettery);
        img_Charging = (ImageView) findViewById(R.id.img_Charging);

        Frame_power = (FrameLayout) findViewById(R.id.Frame_power);
        if (BLEControlActivity.power == false) {
            Frame_power.setVisibility(View.GONE);
        }

        GLView = (GLSurfaceView) findViewById(R.id.GLView);
        // Requests 8 bits each for red, green, blue and alpha, with a 16-bit depth buffer and no
        // stencil. The alpha channel, the TRANSLUCENT holder format and setZOrderOnTop together
        // let the surface draw above the window, with the background showing through transparent
        // pixels.
        GLView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // setRenderer must come after setEGLConfigChooser, which GLSurfaceView accepts only before
        // a renderer is set.
        GLView.setRenderer(new MyGLRenderer(this));
        GLView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        GLView.setZOrderOnTop(true);

        tv_data = (TextView) findViewById(R.id.tv_data);
        tv_data2 = (TextView) findViewById(R.id.tv_data2);
        tv_raw = (TextView) findViewById(R.id.tv_raw);
        tv_angle2 = (TextView) findViewById(R.id.tv_angle2);

        btn_Calibration = (Button) findViewById(R.id.btn_Calibration);

        btn_init = (ImageButton) findViewById(R.id.btn_init);

        DataTransform.setImageButtonDrawable(mMotionViewActivity, btn_init, R.drawable.bosch_app_initialization);

        btn_init.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles on MyGLRenderer.init. When it is off, the press turns init on, also sets
                // DataTransform.initStatus and switches the icon to the clean image. When it is
                // on, the press turns init off and restores the initialization icon, leaving
                // initStatus as it was.
                if (!MyGLRenderer.init) {
                    DataTransform.initStatus = true;
                    MyGLRenderer.init = true;
                    DataTransform.setImageButtonDrawable(mMotionViewActivity, btn_init, R.drawable.bosch_app_clean);
                } else {
                    MyGLRenderer.init = false;
                    DataTransform.setImageButtonDrawable(mMotionViewActivity, btn_init, R.drawable.bosch_app_initialization);
                }
            }
        });

        btn_clear = (Button) findViewById(R.id.btn_clear);

        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only clears MyGLRenderer.init and leaves the init button's icon unchanged, so
                // the next press of that button sees init off and turns it back on.
                MyGLRenderer.init = false;
            }
        });
        mHandler.post(MotionDisplayBettery);
    }

    /**
     * Shows the three strings in order: gyro in tv_data, acc in tv_data2 and mag in tv_raw.
     */
    public static void displayData(String gyro, String acc, String mag) {
        tv_data.setText(gyro);
        tv_data2.setText(acc);
        tv_raw.setText(mag);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The following call pauses the rendering thread.
        // If your OpenGL application is memory intensive,
        // you should consider de-allocating objects that
        // consume significant memory here.
        GLView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The following call resumes a paused rendering thread.
        // If you de-allocated graphic objects for onPause()
        // this is a good place to re-allocate them.
        GLView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the battery loop so the handler no longer runs it against this instance's views.
        mHandler.removeCallbacks(MotionDisplayBettery);
    }

    // 關閉此畫面
    public static void closeActivity() {
        Log.e(TAG, "mMotionViewActivity.finish()");
        // Does nothing if no instance has been created yet.
        if (mMotionViewActivity != null) {
            mMotionViewActivity.finish();
        }
    }


    // 顯示電池用電狀態、計算剩餘電量
    final Runnable MotionDisplayBettery = new Runnable() {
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
            // Uses the same width rule as the other two screens: 60 percent with a
            // DisplayScreen.time of 1 gives (int)57.0 = 57.
            layoutParams.width=(int)((DataTransform.PowerPercentage * 0.95) / DisplayScreen.time);
            img_bettery.setLayoutParams(layoutParams);
            // Refreshes every 30 seconds, far less often than the once-per-second loops of the
            // other two screens.
            mHandler.postDelayed(this, 30000);
        }
    };
}
