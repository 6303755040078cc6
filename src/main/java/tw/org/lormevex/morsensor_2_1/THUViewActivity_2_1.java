/*
 * Shows a full-screen, always-on dashboard of temperature, humidity, UV index, battery level and
 * the current clock and date. Sensor code elsewhere pushes readings through the static
 * MeterDisplayTempHumi and MeterDisplayUV methods, which resize bar images and move arrow images
 * using the static view fields that onCreate assigns. A Timer fires two tasks every 100 ms; each
 * only sends a Message, so the handlers created with the activity redraw the UV gauge background
 * and the clock on their own thread. A static Handler also runs a one-second battery refresh and
 * up to twelve two-minute checks that grow a temperature offset subtracted from later readings.
 */
package tw.org.lormevex.morsensor_2_1;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.dataManage.MorSensorParameter;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.view.DisplayScreen;

public class THUViewActivity_2_1 extends ActivityForExtend {
    private static final String TAG = "THUViewActivity_2_1";
    public static ImageView meter_uv, meter_temp, meter_humi;
    public static Activity mTHUViewActivity_2_1;
    public static TextView tv_meter_temp, tv_meter_humi, tv_meter_UV, tv_Week, tv_Date, tv_Times, tv_bettery;
    public static ImageView img_meter_temp_Arrow, img_meter_humi_Arrow, img_meter_UV_Arrow, img_bettery, img_Charging;

    FrameLayout frame_bar_layout,frame_bar_layout2;
    LinearLayout linear_data_layout,linear_bar_layout3;
    RelativeLayout mRelativeLayout;

    /**
     * Shared by the battery refresh and the temperature checks; onDestroy removes both from it, so
     * the static queue holds no pending work for a destroyed instance.
     */
    static Handler mHandler = new Handler();
    /**
     * Index 0 holds the latest UV value, 1 the calibrated and clamped temperature, 2 the clamped
     * humidity; handler_UV reads index 0 on every tick.
     */
    static float data[] = new float[3];
    static float aa=0;
    /**
     * Being static, the count and the offset keep their values while the class stays loaded, so a
     * recreated activity continues from them instead of restarting at zero.
     */
    private static int checkTemptureCount = 0 ;
    private static float temptureCalibration = 0 ;
    // Raises the temperature offset by 0.5 on each check while the sensor flag is set, for up to 12 checks
    final static Runnable runable_thu_wifi_check_tempture = new Runnable() {
        @Override
        public void run() {
            if(MorSensorParameter.sensorTempture[0])
                THUViewActivity_2_1.temptureCalibration += 0.5 ;
            THUViewActivity_2_1.checkTemptureCount += 1 ;

            // Rescheduling stops once the count reaches 12, which caps the offset at 12 × 0.5 =
            // 6.0 even across several activity instances.
            if(THUViewActivity_2_1.checkTemptureCount < 12)
                mHandler.postDelayed(this, 2 * 60 * 1000);   // check per 2 min

            Log.e(TAG,"runable_thu_wifi_check_tempture:"+MorSensorParameter.sensorTempture[0] + " temptureCalibration:"+temptureCalibration + " checkTemptureCount:"+checkTemptureCount);
        }
    };

    /**
     * Reposts itself every second until onDestroy removes it, so the charging icon and battery bar
     * follow DataTransform's values with at most a one-second delay.
     */
    final Runnable MeterDisplayBettery = new Runnable() {

        @Override
        public void run() {

            if (DataTransform.PowerChargingStatus == true)
                img_Charging.setVisibility(View.VISIBLE);
            else
                img_Charging.setVisibility(View.INVISIBLE);

            tv_bettery.setText(((int) DataTransform.PowerPercentage) + " %");
            ViewGroup.LayoutParams p = img_bettery.getLayoutParams();
            // The bar width is the percentage scaled by 0.95 and divided by the screen factor; for
            // example 80 % with time 1 gives a width of 76 pixels.
            p.width = (int)(DataTransform.PowerPercentage*0.95/DisplayScreen.time);
            img_bettery.setLayoutParams(p);
            mHandler.postDelayed(this, 1000);
        }
    };

    Calendar mCalendar = new GregorianCalendar();
    Timer timer = new Timer();

    /**
     * Finishes the instance last stored by onCreate and does nothing if no instance has been
     * created yet.
     */
    public static void closeActivity() {
        Log.e(TAG, "mTHUViewActivity_2_1.finish()");
        if (mTHUViewActivity_2_1 != null)
            mTHUViewActivity_2_1.finish();
    }

    /**
     * All the views it touches are static fields set in onCreate, so a call before that throws a
     * NullPointerException, and it must run on the UI thread.
     */
    public static void MeterDisplayTempHumi(float temp, float humi) {

        data[1] = temp;
        data[2] = humi;

        // The offset is subtracted before clamping, so the 100 cap applies to the calibrated
        // value; humidity gets no offset and neither value has a lower bound.
        data[1] = data[1] - temptureCalibration ;

        if (data[1] > 100.0f) data[1] = 100.0f;
        if (data[2] > 100.0f) data[2] = 100.0f;

        // Multiplying by 10, casting to int and dividing by 10 truncates toward zero to one
        // decimal: 23.47 shows as 23.4 and -3.47 as -3.4.
        tv_meter_temp.setText((float) ((int) (data[1] * 10)) / 10 + "");
        tv_meter_humi.setText((float) ((int) (data[2] * 10)) / 10 + "");

        // Below zero the bar stays empty, as a negative height means MATCH_PARENT or WRAP_CONTENT.
        MyImageViewSize(meter_temp, (int)(Math.max(0, data[1]) * 5.0 * DisplayScreen.time));

        // The arrow rises as the bar grows; with time 1 and a temperature of 20 the bar is 100
        // pixels high and the arrow Y is 410 - 100 - 30 = 280.
        img_meter_temp_Arrow.setY(410 * DisplayScreen.time
                - (int)(data[1] * 5.0 * DisplayScreen.time)
                - 30 * DisplayScreen.time * DisplayScreen.time);

        // The humidity bar and its arrow scale by 3.4 per unit. With time = 1 and humidity 50:
        // height 170, arrow Y = 430 - 170 - 25 = 235.
        MyImageViewSize(meter_humi, (int)(data[2] * 3.4 * DisplayScreen.time));

        img_meter_humi_Arrow.setY(430 * DisplayScreen.time
                - (int)(data[2] * 3.4 * DisplayScreen.time)
                - 25 * DisplayScreen.time * DisplayScreen.time);

    }

    /**
     * Heights are in pixels; setLayoutParams is needed for the new height to take effect, because
     * only changing the fields does not request a new layout.
     */
    private static void MyImageViewSize(ImageView view, int Hight1) {

        ViewGroup.LayoutParams p = view.getLayoutParams();
        p.height = Hight1;

        view.setLayoutParams(p);
    }

    /**
     * The text shows the raw float, while the arrow uses the integer part to pick a segment and
     * the fractional part to move within it by up to 89 × time pixels.
     */
    public static void MeterDisplayUV(float tmpUV) {

        data[0] = tmpUV;

        tv_meter_UV.setText(data[0] + "");

        // The cast truncates toward zero, so any value above -1 and below 1 lands in case 0;
        // values of 12 or more, or -1 or less, match no case and leave the arrow where it was.
        switch ((int) (data[0] * 1)) {   // UV Value

            case 0:

                // In the first segment the fraction is ignored and the arrow sits at the left
                // edge.
                img_meter_UV_Arrow.setX(0 * 1);
                break;

            case 1:

                img_meter_UV_Arrow.setX((short) ((int) ((data[0] % 1.0) * 89.0 * DisplayScreen.time)));
                break;

            case 2:

                // From here each segment starts 80 × time further right; with time 1 a UV of 2.5
                // gives 90 + (int)(0.5 × 89) = 90 + 44 = 134.
                img_meter_UV_Arrow.setX(90 * DisplayScreen.time
                        + (short) ((int) ((data[0] % 1.0) * 89.0 * DisplayScreen.time)));
                break;

            case 3:

                img_meter_UV_Arrow.setX(170 * DisplayScreen.time
                        + (short) ((int) ((data[0] % 1.0) * 89.0 * DisplayScreen.time)));
                break;

            case 4:

                img_meter_UV_Arrow.setX(250 * DisplayScreen.time
                        + (short) ((int) ((data[0] % 1.0) * 89.0 * DisplayScreen.time)));
                break;

            case 5:

                img_meter_UV_Arrow.setX(330 * DisplayScreen.time
                        + (short) ((int) ((data[0] % 1.0) * 89.0 * DisplayScreen.time)));
                break;

            case 6:

                img_meter_UV_Arrow.setX(410 * DisplayScreen.time
                        + (short) ((int) ((data[0] % 1.0) * 89.0 * DisplayScreen.time)));
                break;

            case 7:

                img_meter_UV_Arrow.setX(490 * DisplayScreen.time
                        + (short) ((int) ((data[0] % 1.0) * 89.0 * DisplayScreen.time)));
                break;

            case 8:

                img_meter_UV_Arrow.setX(570 * DisplayScreen.time
                        + (short) ((int) ((data[0] % 1.0) * 89.0 * DisplayScreen.time)));
                break;

            case 9:

                img_meter_UV_Arrow.setX(650 * DisplayScreen.time
                        + (short) ((int) ((data[0] % 1.0) * 89.0 * DisplayScreen.time)));
                break;

            case 10:

                img_meter_UV_Arrow.setX(730 * DisplayScreen.time
                        + (short) ((int) ((data[0] % 1.0) * 89.0 * DisplayScreen.time)));
                break;

            case 11:

                img_meter_UV_Arrow.setX(810 * DisplayScreen.time
                        + (short) ((int) ((data[0] % 1.0) * 89.0 * DisplayScreen.time)));
                break;


        }
    }

    /**
     * Runs on the thread the activity was created on, so it may change views; it picks the gauge
     * background from UV bands below 3, 3 to under 6, 6 to under 8, 8 to under 11 and 11 or more.
     */
    private Handler handler_UV = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            // Zero and every value under 3, negatives included, show the same drawable; a NaN
            // value fails every test and leaves the image unchanged.
            if (data[0] == 0.0f)
                meter_uv.setImageDrawable(getResources().getDrawable(
                        R.drawable.uv_status_micro));

            else if (data[0] < 3)
                meter_uv.setImageDrawable(getResources().getDrawable(
                        R.drawable.uv_status_micro));

            else if (data[0] >= 3
                    && data[0] < 6)
                meter_uv.setImageDrawable(getResources().getDrawable(
                        R.drawable.uv_status_general));

            else if (data[0] >= 6
                    && data[0] < 8)
                meter_uv.setImageDrawable(getResources().getDrawable(
                        R.drawable.uv_status_high));

            else if (data[0] >= 8
                    && data[0] < 11)
                meter_uv.setImageDrawable(getResources().getDrawable(
                        R.drawable.uv_status_over));

            else if (data[0] >= 11)

                meter_uv.setImageDrawable(getResources().getDrawable(
                        R.drawable.uv_status_danger));

        }
    };

    /**
     * Runs on the Timer's thread, which must not touch views, so it only hands a message to
     * handler_UV.
     */
    private TimerTask task_UV = new TimerTask() {
        public void run() {
            Message message = new Message();
            message.what = 0;
            handler_UV.sendMessage(message);
        }
    };

    private Handler handler_Times = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            // Refreshed on each tick so that the weekday and date switches below read the current
            // moment.
            mCalendar.setTime(new Date());

            // The hh pattern is a 12-hour clock with no marker, so the suffix is added by hand
            // from HOUR_OF_DAY; at 13:05:00 the text is 01:05:00 PM.
            String mTimes = DateFormat.format("hh:mm:ss",
                    new java.util.Date().getTime()).toString();

            if (mCalendar.get(Calendar.HOUR_OF_DAY) < 12) {

                tv_Times.setText(mTimes + " AM");

            } else {

                tv_Times.setText(mTimes + " PM");
            }

            switch (mCalendar.get(Calendar.DAY_OF_WEEK)) {

                case Calendar.SUNDAY:
                    tv_Week.setText("SUNDAY");
                    break;
                case Calendar.MONDAY:
                    tv_Week.setText("MONDAY");
                    break;
                case Calendar.TUESDAY:
                    tv_Week.setText("TUESDAY");
                    break;
                case Calendar.WEDNESDAY:
                    tv_Week.setText("WEDNESDAY");
                    break;
                case Calendar.THURSDAY:
                    tv_Week.setText("THURSDAY");
                    break;
                case Calendar.FRIDAY:
                    tv_Week.setText("FRIDAY");
                    break;
                case Calendar.SATURDAY:
                    tv_Week.setText("SATURDAY");
                    break;

            }

            // Calendar months count from 0, matched here by the Calendar constants; the day of
            // month is appended without padding.
            switch (mCalendar.get(Calendar.MONTH)) {

                case Calendar.JANUARY:
                    tv_Date.setText("January " + mCalendar.get(Calendar.DATE));
                    break;
                case Calendar.FEBRUARY:
                    tv_Date.setText("February " + mCalendar.get(Calendar.DATE));
                    break;
                case Calendar.MARCH:
                    tv_Date.setText("March " + mCalendar.get(Calendar.DATE));
                    break;
                case Calendar.APRIL:
                    tv_Date.setText("April " + mCalendar.get(Calendar.DATE));
                    break;
                case Calendar.MAY:
                    tv_Date.setText("May " + mCalendar.get(Calendar.DATE));
                    break;
                case Calendar.JUNE:
                    tv_Date.setText("June " + mCalendar.get(Calendar.DATE));
                    break;
                case Calendar.JULY:
                    tv_Date.setText("July " + mCalendar.get(Calendar.DATE));
                    break;
                case Calendar.AUGUST:
                    tv_Date.setText("August " + mCalendar.get(Calendar.DATE));
                    break;
                case Calendar.SEPTEMBER:
                    tv_Date.setText("September " + mCalendar.get(Calendar.DATE));
                    break;
                case Calendar.OCTOBER:
                    tv_Date.setText("October " + mCalendar.get(Calendar.DATE));
                    break;
                case Calendar.NOVEMBER:
                    tv_Date.setText("November " + mCalendar.get(Calendar.DATE));
                    break;
                case Calendar.DECEMBER:
                    tv_Date.setText("December " + mCalendar.get(Calendar.DATE));
                    break;

            }

        }
    };

    /**
     * Like task_UV, it only posts a message so that handler_Times updates the views on the
     * activity's thread.
     */
    private TimerTask task_Times = new TimerTask() {
        public void run() {
            Message message = new Message();
            message.what = 0;
            handler_Times.sendMessage(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView adds content, or Android
        // throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);                        // 隱藏notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_thu_view_2_1);
        // The same index 17 is cleared in ActivityVisible by onDestroy.
        setActivityPosition(17);

        // Stored before the DataTransform calls below, which receive this static reference, and
        // before any static display method can run.
        mTHUViewActivity_2_1 = this;

        mRelativeLayout = (RelativeLayout) findViewById(R.id.mRelativeLayout);
        DataTransform.setRelativeLayout(mTHUViewActivity_2_1, mRelativeLayout,
                R.drawable.uv_bg);

        linear_data_layout = (LinearLayout) findViewById(R.id.linear_data_layout);
        DataTransform.setLinearLayout(mTHUViewActivity_2_1, linear_data_layout,
                R.drawable.uv_left_bg);

        linear_bar_layout3 = (LinearLayout) findViewById(R.id.linear_bar_layout3);
        DataTransform.setLinearLayout(mTHUViewActivity_2_1, linear_bar_layout3,
                R.drawable.uv_uv_bg);

        frame_bar_layout = (FrameLayout) findViewById(R.id.frame_bar_layout);
        DataTransform.setFrameLayout(mTHUViewActivity_2_1, frame_bar_layout,
                R.drawable.uv_temp_bg);

        frame_bar_layout2 = (FrameLayout) findViewById(R.id.frame_bar_layout2);
        DataTransform.setFrameLayout(mTHUViewActivity_2_1, frame_bar_layout2,
                R.drawable.uv_humi_bg);

        tv_Week = (TextView) findViewById(R.id.tv_Week);
        tv_Date = (TextView) findViewById(R.id.tv_Date);
        tv_Times = (TextView) findViewById(R.id.tv_Times);

        tv_bettery = (TextView) findViewById(R.id.tv_bettery);

        tv_meter_temp = (TextView) findViewById(R.id.tv_Temp);
        img_meter_temp_Arrow = (ImageView) findViewById(R.id.temp_arrow);
        tv_meter_humi = (TextView) findViewById(R.id.tv_Humi);
        img_meter_humi_Arrow = (ImageView) findViewById(R.id.humi_arrow);
        tv_meter_UV = (TextView) findViewById(R.id.tv_UV);
        img_meter_UV_Arrow = (ImageView) findViewById(R.id.uv_arrow);

        // These and the text and arrow views above must be assigned before the sensor code calls
        // MeterDisplayTempHumi or MeterDisplayUV.
        meter_temp = (ImageView) findViewById(R.id.imgTemp);
        meter_humi = (ImageView) findViewById(R.id.imgHumi);
        meter_uv = (ImageView) findViewById(R.id.imgUV);

        img_bettery = (ImageView) findViewById(R.id.img_bettery);
        img_Charging = (ImageView) findViewById(R.id.img_Charging);

        // Both tasks share one Timer thread, run at once and then every 100 ms, so the clock text
        // and UV background change within a tenth of a second.
        timer.schedule(task_UV, 0, 100);
        timer.schedule(task_Times, 0, 100);

        // The battery refresh starts at once and then repeats itself each second.
        mHandler.post(MeterDisplayBettery);

        // The first temperature check runs 2 minutes after creation, unless all 12 have run.
        if (checkTemptureCount < 12)
            mHandler.postDelayed(runable_thu_wifi_check_tempture, 2 * 60 * 1000);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removal matches the Runnable objects by identity; the check is static, so this also
        // drops a check posted by an earlier instance.
        mHandler.removeCallbacks(MeterDisplayBettery);
        mHandler.removeCallbacks(runable_thu_wifi_check_tempture);
        // A cancelled Timer can't take new tasks; a later instance creates its own Timer in its
        // field initializer.
        timer.cancel();
        timer.purge();

        ActivityForExtend.ActivityVisible[17] = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_meter_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The settings item is consumed here without any further action.
        if (id == R.id.action_settings) {
            return true;
        }
        // Any other item goes to the default handling of the superclass.
        return super.onOptionsItemSelected(item);
    }
}
