/*
 * Shows a barometric pressure and temperature reading as text and as a rotating dial pointer, plus
 * a battery gauge. DisplayPressureData takes a float array from DataTransform.getData(), reading
 * index 0 as mmHg and index 1 as °C. checkUnit formats both values using the unit flags, and
 * ChangeAngle turns the pointer. All views and readings are static fields that onCreate assigns,
 * so DisplayPressureData and checkUnit need an onCreate to have run first. Two buttons flip the
 * unit flags and redraw at once. A Handler runnable refreshes the battery gauge every second until
 * onDestroy removes it.
 */
package tw.org.lormevex.morsensor_3;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.view.DisplayScreen;

public class PressureActivity_3 extends ActivityForExtend {
    private static final String TAG = "PressureActivity";
    static float pressure;
    static float pressure_mmHg;
    static float temperature;
    static float temperature_c;
    static float height;
    static float height_m;
    static float Voltage;
    static boolean bt_temperature = true;
    static boolean bt_pressure = true;
    static boolean bt_height = true;
    static boolean Unit_mmHg = true;
    private static final float PSEA_MMHG_AVG = 760.037f;
    /**
     * angle_start always holds the pointer's last resting angle, so each new rotation begins where
     * the previous one ended; both start at 167, the top end of the dial.
     */
    static float angle_end = 167;
    static float angle_start = 167;
    static float[] data = new float[3];

    public static Activity mPressureActivity_3;
    static FrameLayout Frame_power, frameLayout, frame_data, frame_data2;
    static ImageView imgArrow, img_bettery, img_Charging;
    static TextView tv_pressure, tv_temp, tv_altitude, tv_bettery;

    static ImageButton imgBt_height, imgBt_pressure, imgBt_temperature;

    static final float MMHG_MAX = 900;//mmHg
    static final float MMHG_MIN = 200;//mmHg
    static final float INTERVAL_MMHG = MMHG_MAX - MMHG_MIN;
    static final float ANGLE_MAX = 167;//角度
    static final float ANGLE_MIN = -166;//角度
    static final float INTERVAL_ANGLE = ANGLE_MAX - ANGLE_MIN;
    /**
     * Degrees per mmHg, 333 / 700 ≈ 0.4757; 200 mmHg maps to -166°, 900 mmHg to 167°, and 760 mmHg
     * to about 100.4°.
     */
    static final float GRADUATION = INTERVAL_ANGLE / INTERVAL_MMHG;//刻度


    /**
     * Static so other code can finish whichever instance last ran onCreate; it does nothing if
     * none has.
     */
    public static void closeActivity() {
        Log.e(TAG, "mPressureActivity_3.finish()");
        if (mPressureActivity_3 != null)
            mPressureActivity_3.finish();
    }

    //region Location
    static LocationManager locationManager; // 取得系統服務的類別

    //endregion Location
    private static void checkUnit() {
        if (bt_pressure) {
            // The int cast truncates toward zero to two decimals, e.g. 760.037 → 76003.7 → 76003 →
            // 760.03; it does not round.
            pressure = (int) (pressure_mmHg * 100) / (float) 100;
            tv_pressure.setText(pressure + " mmHg");
        } else {
            // Converts at 0.133322 kPa per mmHg, then truncates to two decimals, e.g. 760 →
            // 101.32472 → 101.32.
            pressure = (int) (pressure_mmHg * 0.133322 * 100) / (float) 100;
            tv_pressure.setText(pressure + " KPa");

        }

        // A true flag means Celsius, the default; the button handler clears it to switch to
        // Fahrenheit.
        if (bt_temperature) {
            temperature = (int) (temperature_c * 100) / (float) 100;
            tv_temp.setText(temperature + " ℃");
        } else {
            // Unlike the other branches this result is not truncated, e.g. 25.3 °C → about 77.54
            // °F, with any float digits shown.
            temperature = temperature_c * 9 / 5 + 32;
            tv_temp.setText(temperature + " ℉");
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        // The fix is only written to the log; nothing in this class reads latitude, longitude or
        // altitude.
        public void onLocationChanged(Location location) {
            if (location != null) {
                Log.i("SuperMap",
                        "Location changed : Lat: " + location.getLatitude()
                                + " Lng: " + location.getLongitude() + " Altitude:" + location.getAltitude());
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };


    //region 圖形修改
    public static void DisplayPressureData() {
        // The returned array replaces the static one; only elements 0 and 1 are read.
        data = DataTransform.getData();

        pressure_mmHg = data[0];
        // Truncates to one decimal, e.g. 25.37 → 253.7 → 253 → 25.3.
        temperature_c = (int) (data[1] * 10) / (float) 10;

        tv_temp.setText(temperature_c + " °C");

        checkUnit();

        //壓力轉換圖形
        angle_end = (pressure_mmHg - MMHG_MIN) * GRADUATION + ANGLE_MIN;

        // Duration 0 makes the pointer jump, not sweep; readings outside 200–900 mmHg are not
        // clamped, e.g. 100 mmHg gives about -213.6°, past the dial's end.
        ChangeAngle(angle_start, angle_end, 0);
    }

    /**
     * Rotates the pointer about its own centre (0.5, 0.5 relative to itself), and setFillAfter
     * keeps the final angle after the animation ends.
     */
    private static void ChangeAngle(float angle_start, float angle_end, int duration) {
        Animation anim = new RotateAnimation(angle_start, angle_end
                , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);
        anim.setRepeatCount(0);
        anim.setFillAfter(true);
        imgArrow.startAnimation(anim);
        // The parameter shadows the static field, so the class name is needed to record the end
        // angle as the next start.
        PressureActivity_3.angle_start = angle_end;
    }

    //endregion 圖形修改

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全螢幕
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //螢幕恆亮
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature must be called before content is added, so it comes ahead of
        // setContentView.
        setContentView(R.layout.activity_pressure);
        // Slot 18 is the same index that onDestroy clears in ActivityVisible.
        setActivityPosition(18);

        // The static reference is what closeActivity finishes and what the DataTransform drawable
        // helpers receive.
        mPressureActivity_3 = this;

        Frame_power = (FrameLayout) findViewById(R.id.Frame_power);
        // The power panel's visibility is decided once from BLEControlActivity.power; this class
        // does not check it again later.
        if (BLEControlActivity.power)
            Frame_power.setVisibility(View.VISIBLE);
        else
            Frame_power.setVisibility(View.GONE);

        //region Frame背景
        //BackGround
        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        DataTransform.setFrameLayout(mPressureActivity_3, frameLayout, R.drawable.lps25hb_panel);
        frame_data = (FrameLayout) findViewById(R.id.frame_data);
        DataTransform.setFrameLayout(mPressureActivity_3, frame_data, R.drawable.lps25hb_display);
        frame_data2 = (FrameLayout) findViewById(R.id.frame_data2);
        DataTransform.setFrameLayout(mPressureActivity_3, frame_data2, R.drawable.lps25hb_display);
        //endregion Frame背景

        //region ImageView
        // Init View
        imgArrow = (ImageView) findViewById(R.id.imgArrow);
        DataTransform.setImageViewDrawable(mPressureActivity_3, imgArrow, R.drawable.bmp180_pointer);

        tv_pressure = (TextView) findViewById(R.id.tv_pressure);
        tv_temp = (TextView) findViewById(R.id.tv_temp);
        tv_bettery = (TextView) findViewById(R.id.tv_bettery);
        img_bettery = (ImageView) findViewById(R.id.img_bettery);
        img_Charging = (ImageView) findViewById(R.id.img_Charging);

        //endregion ImageView

        imgBt_pressure = (ImageButton) findViewById(R.id.imgBt_pressure);
        imgBt_temperature = (ImageButton) findViewById(R.id.imgBt_temperature);

        // Blue background marks mmHg and orange marks kPa; checkUnit redraws at once from the last
        // stored reading, which is 0 before any data arrives.
        imgBt_pressure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (bt_pressure) {
                    bt_pressure = false;
                    // 設置背景圖
                    Drawable drawOrange = getResources()
                            .getDrawable(R.drawable.bmp180_orange);
                    imgBt_pressure.setBackground(drawOrange);
                } else {
                    bt_pressure = true;
                    // 設置背景圖
                    Drawable drawBlue = getResources()
                            .getDrawable(R.drawable.bmp180_blue);
                    imgBt_pressure.setBackground(drawBlue);
                }
                checkUnit();
            }
        });

        imgBt_temperature.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (bt_temperature) {
                    bt_temperature = false;
                    // 設置背景圖
                    Drawable drawOrange = getResources()
                            .getDrawable(R.drawable.bmp180_orange);
                    imgBt_temperature.setBackground(drawOrange);
                } else {
                    bt_temperature = true;
                    // 設置背景圖
                    Drawable drawBlue = getResources()
                            .getDrawable(R.drawable.bmp180_blue);
                    imgBt_temperature.setBackground(drawBlue);
                }
                checkUnit();
            }
        });


        // Restores the pointer to the stored angle. After any earlier ChangeAngle the start and
        // end are equal, so this is a zero-length rotation to the last reading.
        ChangeAngle(angle_start, angle_end, 0);
        // Runs the battery refresh once right away; it then reschedules itself.
        mHandler.post(PressureDisplayBettery);
    }

    /**
     * Created during construction, so the runnable runs on the thread that built the activity.
     */
    Handler mHandler = new Handler();
    //顯示電量
    final Runnable PressureDisplayBettery = new Runnable() {
        public void run() {
            if (DataTransform.PowerChargingStatus)
                img_Charging.setVisibility(View.VISIBLE);
            else
                img_Charging.setVisibility(View.INVISIBLE);

            tv_bettery.setText((int) DataTransform.PowerPercentage + " %");

            ViewGroup.LayoutParams lp;
            lp = img_bettery.getLayoutParams();
            // Bar width is 0.95 × percentage ÷ DisplayScreen.time, e.g. 80 % with time 1 gives 76.
            lp.width = (int) (0.95 * DataTransform.PowerPercentage / DisplayScreen.time);

            img_bettery.setLayoutParams(lp);
            // Reposts itself every second; the only stop is removeCallbacks in onDestroy.
            mHandler.postDelayed(this, 1000);
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks slot 18, set by setActivityPosition, as no longer visible.
        ActivityVisible[18] = false;
        mHandler.removeCallbacks(PressureDisplayBettery);
    }
}
