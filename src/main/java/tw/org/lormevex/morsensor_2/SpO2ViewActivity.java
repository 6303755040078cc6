/*
 * Runs a pulse-oximetry test screen with three overlapping panels: start, scan in progress and
 * result, switched by visibility. Start and Reset clear the per-channel sample lists in
 * DataFormat, send a command through BLEControlActivity and show the scan panel with Home and
 * Reset disabled. The static DisplaySpO2Data then reads the values held by DataTransform, fills
 * the result panel and places the SpO2 and heart-rate markers. Once the sample counter reaches
 * DataTransform.SPO2_SAMPLE_COUNT, it also shows the heart rate and enables the buttons again.
 * Views live in static fields so these static calls reach the instance built in onCreate, which
 * has to run first.
 */
package tw.org.lormevex.morsensor_2;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.dataManage.DataFormat;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.morsensor.SendMorSensorCommandsKt;

public class SpO2ViewActivity extends ActivityForExtend {
    AnimationDrawable animDrawable;
    static WebView webView1;

    private Movie mMovie;
    private long mMovieStart;

    /**
     * Replaced on each DisplaySpO2Data call by the array from DataTransform.getData. Index 4 is
     * shown as SpO2, index 5 as heart rate, and index 6 is compared with the sample count.
     */
    static float[] data = new float[6];

    static TextView tv_spo2, tv_heart, tv_SpO2_Arrow, tv_Heart_Arrow, tv_count;

    static ImageButton imgBtn_Start, imgBtn_Home, imgBtn_Reset;
    static Drawable draw_reset, draw_reset_off, draw_home, draw_home_off;

    static ImageView imgBackground, imgArrowSpO2, imgArrowHR, img_SpO2_LOGO, img_HR_LOGO;

    private static final String TAG = "SpO2ViewActivity";

    static LinearLayout mLinearStart, mLinearScan, mLinearResult, mLinearSpo2, mLinearHeart, mLinearHR, mLayoutMainHeartRate;

    /**
     * Assigned in onCreate and null before it. closeActivity checks for that null, and
     * DisplaySpO2Data reaches the views through the static fields filled at the same point.
     */
    public static Activity mSpO2ViewActivity = null;

    static double[] Rawdata;
    static double[] FinalFFT;

    /**
     * Finishes the most recently created instance. Before any onCreate the reference is null and
     * the call only logs.
     */
    public static void closeActivity() {
        Log.e(TAG, "mSpO2ViewActivity.finish()");
        if (mSpO2ViewActivity != null) {
            mSpO2ViewActivity.finish();
        }
    }

    /**
     * Uses static views that onCreate assigns, so calling it before onCreate throws. As it calls
     * Android view methods, it has to run on the UI thread.
     */
    public static void DisplaySpO2Data() {
        data = DataTransform.getData();
        mLinearStart.setVisibility(View.INVISIBLE);
        mLinearScan.setVisibility(View.INVISIBLE);
        mLinearResult.setVisibility(View.VISIBLE);
        mLinearHeart.setVisibility(View.INVISIBLE);

        Log.e("Random", "HR:" + (float) (Math.random() * (8500 - 7000) + 7000) + " SpO2:" + (int) (Math.random() * (9600 - 8800)  + 8800) + "data[5]:" + data[5]);
        if (data[4] < 85) {
            mLinearSpo2.setY(-10);
        }
        // Taken together, both branches leave the heart marker hidden only when data[5] is 0. For
        // example, 20 is below 70 and goes to the else branch, so it is shown. 78 falls in the
        // range and passes the inner check, so it is also shown.
        if ((!(data[5] < 70) && !(data[5] > 85)) || data[5] == 0) {
            if (data[5] != 20 && data[5] != 0) {
                mLinearHeart.setVisibility(View.VISIBLE);
            }
        } else {
            mLinearHeart.setVisibility(View.VISIBLE);
        }
        // Writes the values back, so DataTransform holds what is shown on screen.
        DataTransform.setRawData(data);
        // Prints the raw float, so a value of 97 appears as "97.0".
        tv_spo2.setText("" + data[4]);
        tv_SpO2_Arrow.setText("" + data[4]);

        // Heart-rate text stays blank while samples are still counting and is filled in below only
        // when the count is complete.
        tv_heart.setText("");
        tv_Heart_Arrow.setText("");
        // Marker offsets grow as the value drops below the top of its scale. SpO2 95 gives (100 -
        // 95) * 39.3 = 196.5, cast to 196; below 85 the marker stays at the 85 mark. Heart rate
        // 75 gives (140 - 75) * 4.83 = 313.95, cast to 313.
        mLinearSpo2.setY((int)((100 - Math.max(data[4], 85))*39.3));
        mLinearHeart.setY((int)((140 - data[5])*4.83));

        // Only a finished sample set brings back the Home and Reset icons and enables them,
        // undoing what Start and Reset did.
        if (data[6] == DataTransform.SPO2_SAMPLE_COUNT) {
            imgBtn_Home.setBackground(draw_home);
            imgBtn_Reset.setBackground(draw_reset);
            imgBtn_Home.setEnabled(true);
            imgBtn_Reset.setEnabled(true);
            tv_heart.setText("" + data[5]);
            tv_Heart_Arrow.setText("" + data[5]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隱藏Activity標題Bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 隱藏狀態Bar，全螢幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display awake while a measurement runs, in addition to the full-screen flag
        // above.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_sp_o2_view);
        setActivityPosition(10);

        /** 辨識當前View Activity **/
        mSpO2ViewActivity = this;

        tv_spo2 = (TextView) findViewById(R.id.tv_spo2);
        tv_heart = (TextView) findViewById(R.id.tv_heart);
        tv_SpO2_Arrow = (TextView) findViewById(R.id.tv_spo2_Arrow);
        tv_Heart_Arrow = (TextView) findViewById(R.id.tv_Heart_Arrow);

        imgBackground = (ImageView) findViewById(R.id.imgBackground);
        DataTransform.setImageViewDrawable(mSpO2ViewActivity ,   imgBackground, R.drawable.spo2_bg_main);
        imgArrowHR = (ImageView) findViewById(R.id.imgArrowHeart);
        imgArrowSpO2 = (ImageView) findViewById(R.id.imgArrowSpo2);
        img_SpO2_LOGO = (ImageView) findViewById(R.id.img_SpO2_LOGO);
        DataTransform.setImageViewDrawable(mSpO2ViewActivity ,   img_SpO2_LOGO, R.drawable.spo2_spo2icon);
        img_HR_LOGO = (ImageView) findViewById(R.id.img_HR_LOGO);
        DataTransform.setImageViewDrawable(mSpO2ViewActivity ,   img_HR_LOGO, R.drawable.spo2_hr_icon);

        imgBtn_Start = (ImageButton) findViewById(R.id.imgBtn_Start);
        imgBtn_Home = (ImageButton) findViewById(R.id.imgBtn_Home);
        imgBtn_Reset = (ImageButton) findViewById(R.id.imgBtn_Reset);

        mLinearStart = (LinearLayout) findViewById(R.id.mLinearStart);
        mLinearScan = (LinearLayout) findViewById(R.id.mLinearScan);
        mLinearResult = (LinearLayout) findViewById(R.id.mLinearResult);
        mLinearSpo2 = (LinearLayout) findViewById(R.id.mLinearSpo2);
        mLinearHeart = (LinearLayout) findViewById(R.id.mLinearHeart);
        mLayoutMainHeartRate = (LinearLayout) findViewById(R.id.mLayoutMainHeartRate);
        mLinearHR = (LinearLayout) findViewById(R.id.mLinearHR);

        webView1 = (WebView) findViewById(R.id.webView1);

        mLinearStart.setVisibility(View.VISIBLE);
        mLinearScan.setVisibility(View.INVISIBLE);
        mLinearResult.setVisibility(View.INVISIBLE);

        // A transparent background lets the layout behind show around the centred image.
        webView1.setBackgroundColor(Color.TRANSPARENT);
        webView1.loadDataWithBaseURL(null, "<center><img src='file:///android_asset/spo2_testing_gif.gif'></center>", "text/html", "utf-8", null);
        // Returning true consumes every touch event except ACTION_BUTTON_RELEASE, so the WebView
        // does not handle them and the animation page cannot be scrolled or zoomed.
        webView1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE) {
                    return false;
                }
                return true;
            }
        });

        imgBtn_Start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only when the outer list has entries. Each channel list is emptied in
                // place, from index 0 up to the channel count.
                if (DataFormat.getDataArray().size() > 0) {
                    for (int i = 0; i < DataFormat.getChannelNumber(); i++) {
                        DataFormat.getDataArray().get(i).clear();
                    }
                }
                // Starts a new acquisition after the old samples are gone, so the next result is
                // built from fresh data only.
                BLEControlActivity.SendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_BLE_FILE_DATA_SIZE);
                mLinearStart.setVisibility(View.INVISIBLE);
                mLinearScan.setVisibility(View.VISIBLE);
                mLinearResult.setVisibility(View.INVISIBLE);
                // Home and Reset stay disabled, with their "off" icons, until DisplaySpO2Data sees
                // the full sample count.
                imgBtn_Home.setEnabled(false);
                imgBtn_Reset.setEnabled(false);

                imgBtn_Home.setBackground(draw_home_off);
                imgBtn_Reset.setBackground(draw_reset_off);
                Log.d(TAG, "btn_Start");
            }
        });

        // Returns to the start panel only. It sends no command and clears no data, and the button
        // states stay as they were.
        imgBtn_Home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLinearStart.setVisibility(View.VISIBLE);
                mLinearScan.setVisibility(View.INVISIBLE);
                mLinearResult.setVisibility(View.INVISIBLE);
                Log.d(TAG, "btn_Home");
            }
        });
        // Same sequence as Start, but it clears the channel lists without first checking that the
        // outer list has entries.
        imgBtn_Reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < DataFormat.getChannelNumber(); i++) {
                    DataFormat.getDataArray().get(i).clear();
                }
                BLEControlActivity.SendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_BLE_FILE_DATA_SIZE);
                mLinearStart.setVisibility(View.INVISIBLE);
                mLinearScan.setVisibility(View.VISIBLE);
                mLinearResult.setVisibility(View.INVISIBLE);
                imgBtn_Home.setEnabled(false);
                imgBtn_Reset.setEnabled(false);

                imgBtn_Home.setBackground(draw_home_off);
                imgBtn_Reset.setBackground(draw_reset_off);
                Log.d(TAG, "btn_Reset");
            }
        });

        // Loaded after the listeners are set up, which works because the drawables are read only
        // at click time or in DisplaySpO2Data, both after onCreate returns.
        Resources res = getResources();
        draw_reset = res.getDrawable(R.drawable.spo2_reset_icon);
        draw_reset_off = res.getDrawable(R.drawable.spo2_reset_icon_off);
        draw_home = res.getDrawable(R.drawable.spo2_home_icon);
        draw_home_off = res.getDrawable(R.drawable.spo2_home_icon_off);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground resets the screen to the start panel, whatever panel was
        // showing before.
        mLinearStart.setVisibility(View.VISIBLE);
        mLinearScan.setVisibility(View.INVISIBLE);
        mLinearResult.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sp_o2_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no further action. Other items go to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



}
