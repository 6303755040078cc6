/*
 * Runs a temperature, humidity and UV dashboard with a live clock. The static methods
 * MeterDisplayTempHumi and MeterDisplayUV store readings in the shared data array (index 0 UV, 1
 * temperature, 2 humidity) and at once resize the bars and move the arrows, scaled by
 * DisplayScreen.time. A Timer started in onCreate fires two tasks every 100 ms on its own thread.
 * Each task only posts a message to a Handler created with the activity on the UI thread, which
 * then swaps the UV status picture from data[0] and refreshes the time, weekday and date. The
 * static views are set only in onCreate, so the display methods need it to have run, and onDestroy
 * stops the timer.
 */
package tw.org.lormevex.morsensor_2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.view.DisplayScreen;

public class THUViewActivity extends ActivityForExtend {
    private static final String TAG = "THUViewActivity";

    /**
     * Static so that the static display methods can reach the views of the live instance. They are
     * filled in onCreate.
     */
    public static TextView tv_meter_temp, tv_meter_humi, tv_meter_UV;
    public static ImageView img_meter_temp_Arrow, img_meter_humi_Arrow, img_meter_UV_Arrow;
    public static ImageView meter_temp, meter_humi, meter_uv;

    public static TextView tv_Week, tv_Date, tv_Times;

    Calendar mCalendar = new GregorianCalendar();
    /**
     * Written by the display methods and read by the UV handler on every timer tick, so the status
     * picture follows the latest MeterDisplayUV value within about 100 ms.
     */
    static float[] data = new float[3];
    static float aa = 0;

    /**
     * Set in onCreate so that closeActivity can finish this screen from outside. It stays null
     * until then.
     */
    public static Activity mTHUViewActivity = null;

    public static void closeActivity() {
        Log.e(TAG, "mTHUViewActivity.finish()");
        if (mTHUViewActivity != null) {
            mTHUViewActivity.finish();
        }
    }

    /**
     * Values above 100 are capped at 100 before display, while negative values pass through
     * unchanged.
     */
    public static void MeterDisplayTempHumi(float TmpData, float HumiData) {
        data[1] = TmpData;
        data[2] = HumiData;
        if (data[1] > 100) {
            data[1] = 100.0f;
        }
        if (data[2] > 100) {
            data[2] = 100.0f;
        }

        // Truncates toward zero to one decimal: 23.47 becomes 234.7, then 234, then 23.4, and
        // -5.67 becomes -5.6.
        tv_meter_temp.setText(String.valueOf( ((int) (data[1] * 10.0f)) / 10.0f));
        tv_meter_humi.setText(String.valueOf( ((int) (data[2] * 10.0f)) / 10.0f));

        // Bar height and arrow position follow the value. With DisplayScreen.time 2 and a
        // temperature of 30, the height is 5 * 30 * 2 = 300. The arrow Y is then 2 * 410 - 300 - 2
        // * 30 * 2 = 400. Below zero the bar stays empty, as a negative height means MATCH_PARENT.
        MyImageViewSize(meter_temp, (int) (5.0 * Math.max(0, data[1]) *  DisplayScreen.time ));
        img_meter_temp_Arrow.setY(DisplayScreen.time*410-  (int) (5.0 * data[1] *  DisplayScreen.time) - DisplayScreen.time*30* DisplayScreen.time);

        // Unlike temperature, humidity is not floored at 0. With time 2 and humidity 50, the
        // height is 3.4 * 50 * 2 = 340 and the arrow Y is 2 * 430 - 340 - 2 * 25 * 2 = 420.
        MyImageViewSize(meter_humi, (int) (3.4 * data[2] * DisplayScreen.time ));
        img_meter_humi_Arrow.setY(DisplayScreen.time*430-  (int) (3.4 * data[2] * DisplayScreen.time ) - DisplayScreen.time*25* DisplayScreen.time);
    }

    /**
     * Writes the value straight into the layout height, which Android reads as pixels. Passing the
     * params back through setLayoutParams is what requests a new layout, so the bar redraws at the
     * new size.
     */
    private static void MyImageViewSize(ImageView mImageView, int dp) {
        ViewGroup.LayoutParams mLayoutParams;
        mLayoutParams = mImageView.getLayoutParams();
        mLayoutParams.height = dp;
        mImageView.setLayoutParams(mLayoutParams);
    }


    /**
     * The switch picks a segment from the integer part, and the fractional part moves the arrow
     * across up to 89 * time inside it. From 2 upward, each segment starts 80 * time after the
     * previous one. With time 2 and UV 3.5, X is 170 * 2 + (short)(0.5 * 89 * 2) = 340 + 89 = 429.
     * Values from 12 up, or with a negative integer part, match no case and leave the arrow where
     * it was. Any value in [0, 1) puts it at 0.
     */
    public static void MeterDisplayUV(float mUVValue) {
        data[0] = mUVValue;

        tv_meter_UV.setText(String.valueOf(data[0]));
        switch ((int) (1.0f * data[0])) {
            case 0:
                img_meter_UV_Arrow.setX(0);
                break;
            case 1:
                img_meter_UV_Arrow.setX((short) (1.0f * (data[0] % 1.0) * 89* DisplayScreen.time));
                break;
            case 2:
                img_meter_UV_Arrow.setX(90* DisplayScreen.time + (short) (1.0f * (data[0] % 1.0) * 89* DisplayScreen.time));
                break;
            case 3:
                img_meter_UV_Arrow.setX(170* DisplayScreen.time + (short) (1.0f * (data[0] % 1.0) * 89* DisplayScreen.time));
                break;
            case 4:
                img_meter_UV_Arrow.setX(250* DisplayScreen.time + (short) (1.0f * (data[0] % 1.0) * 89* DisplayScreen.time));
                break;
            case 5:
                img_meter_UV_Arrow.setX(330* DisplayScreen.time + (short) (1.0f * (data[0] % 1.0) * 89* DisplayScreen.time));
                break;
            case 6:
                img_meter_UV_Arrow.setX(410* DisplayScreen.time + (short) (1.0f * (data[0] % 1.0) * 89* DisplayScreen.time));
                break;
            case 7:
                img_meter_UV_Arrow.setX(490* DisplayScreen.time + (short) (1.0f * (data[0] % 1.0) * 89* DisplayScreen.time));
                break;
            case 8:
                img_meter_UV_Arrow.setX(570* DisplayScreen.time + (short) (1.0f * (data[0] % 1.0) * 89* DisplayScreen.time));
                break;
            case 9:
                img_meter_UV_Arrow.setX(650* DisplayScreen.time + (short) (1.0f * (data[0] % 1.0) * 89* DisplayScreen.time));
                break;
            case 10:
                img_meter_UV_Arrow.setX(730* DisplayScreen.time + (short) (1.0f * (data[0] % 1.0) * 89* DisplayScreen.time));
                break;
            case 11:
                img_meter_UV_Arrow.setX(810* DisplayScreen.time + (short) (1.0f * (data[0] % 1.0) * 89* DisplayScreen.time));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隱藏Activity標題Bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 隱藏狀態Bar，全螢幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_thu_view);
        setActivityPosition(11);

        // Stored before the timer starts, so closeActivity can reach this instance from then on.
        mTHUViewActivity = this;

        tv_Week = (TextView) findViewById(R.id.tv_Week);
        tv_Date = (TextView) findViewById(R.id.tv_Date);
        tv_Times = (TextView) findViewById(R.id.tv_Times);

        tv_meter_temp = (TextView) findViewById(R.id.tv_Temp);
        img_meter_temp_Arrow = (ImageView) findViewById(R.id.temp_arrow);

        tv_meter_humi = (TextView) findViewById(R.id.tv_Humi);
        img_meter_humi_Arrow = (ImageView) findViewById(R.id.humi_arrow);

        tv_meter_UV = (TextView) findViewById(R.id.tv_UV);
        img_meter_UV_Arrow = (ImageView) findViewById(R.id.uv_arrow);

        meter_temp = (ImageView) findViewById(R.id.imgTemp);
        meter_humi = (ImageView) findViewById(R.id.imgHumi);
        meter_uv = (ImageView) findViewById(R.id.imgUV);

        // Both tasks start at once and repeat every 100 ms on the Timer's thread, not the UI
        // thread. They therefore only post messages, and the views are updated in the handlers.
        timer.schedule(task_UV, 0, 100);
        timer.schedule(task_Times, 0, 100);
    }

    /**
     * Although it is declared after onCreate, this field is set when the instance is constructed,
     * so it already exists when onCreate schedules the tasks.
     */
    Timer timer = new Timer();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops both repeating tasks, so no further messages reach the handlers after
        // the activity is destroyed. purge then drops the cancelled tasks from the queue.
        timer.cancel();
        timer.purge();
        // Clears the flag at the same index 11 that onCreate passed to setActivityPosition.
        ActivityVisible[11] = false;
    }

    /**
     * Created with the activity on the UI thread, so handleMessage runs there and may change
     * views. The bands are: below 3 micro (0 included), 3 to below 6 general, 6 to below 8 high, 8
     * to below 11 over, and 11 or more danger.
     */
    private Handler handler_UV = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (data[0] == 0) {
                meter_uv.setImageDrawable(getResources().getDrawable(R.drawable.uv_status_micro));
            } else if (data[0] < 3.0f) {
                meter_uv.setImageDrawable(getResources().getDrawable(R.drawable.uv_status_micro));
            } else if (data[0] >= 3.0f && data[0] < 6.0f) {
                meter_uv.setImageDrawable(getResources().getDrawable(R.drawable.uv_status_general));
            } else if (data[0] >= 6.0f && data[0] < 8.0f) {
                meter_uv.setImageDrawable(getResources().getDrawable(R.drawable.uv_status_high));
            } else if (data[0] >= 8.0f && data[0] < 11.0f) {
                meter_uv.setImageDrawable(getResources().getDrawable(R.drawable.uv_status_over));
            } else if (data[0] >= 11.0f) {
                meter_uv.setImageDrawable(getResources().getDrawable(R.drawable.uv_status_danger));
            }
        }
    };

    /**
     * A new Message is sent every tick. The what value is 0, and the handler does not read it.
     */
    private TimerTask task_UV = new TimerTask() {
        @Override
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
            // Keep the calendar in step with the displayed clock
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            // "hh" gives the 12-hour clock, so the AM/PM suffix is chosen separately from
            // HOUR_OF_DAY. At 13:05:09, for example, the text is "01:05:09 PM".
            String time = DateFormat.format("hh:mm:ss", new Date().getTime()).toString();
            if (mCalendar.get(Calendar.HOUR_OF_DAY) < 12) {
                time += " AM";
                tv_Times.setText(time);
            } else {
                time += " PM";
                tv_Times.setText(time);
            }
            // Weekday names are fixed English strings, not taken from the device locale.
            switch (mCalendar.get(Calendar.DAY_OF_WEEK)) {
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
                case Calendar.SUNDAY:
                    tv_Week.setText("SUNDAY");
                    break;
            }
            // Calendar.MONTH counts from 0 (JANUARY), so each case matches the library constant
            // rather than a 1 to 12 number. The result reads like "March 7".
            switch (mCalendar.get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                    tv_Date.setText("January " + mCalendar.get(Calendar.DAY_OF_MONTH));
                    break;
                case Calendar.FEBRUARY:
                    tv_Date.setText("February " + mCalendar.get(Calendar.DAY_OF_MONTH));
                    break;
                case Calendar.MARCH:
                    tv_Date.setText("March " + mCalendar.get(Calendar.DAY_OF_MONTH));
                    break;
                case Calendar.APRIL:
                    tv_Date.setText("April " + mCalendar.get(Calendar.DAY_OF_MONTH));
                    break;
                case Calendar.MAY:
                    tv_Date.setText("May " + mCalendar.get(Calendar.DAY_OF_MONTH));
                    break;
                case Calendar.JUNE:
                    tv_Date.setText("June " + mCalendar.get(Calendar.DAY_OF_MONTH));
                    break;
                case Calendar.JULY:
                    tv_Date.setText("July " + mCalendar.get(Calendar.DAY_OF_MONTH));
                    break;
                case Calendar.AUGUST:
                    tv_Date.setText("August " + mCalendar.get(Calendar.DAY_OF_MONTH));
                    break;
                case Calendar.SEPTEMBER:
                    tv_Date.setText("September " + mCalendar.get(Calendar.DAY_OF_MONTH));
                    break;
                case Calendar.OCTOBER:
                    tv_Date.setText("October " + mCalendar.get(Calendar.DAY_OF_MONTH));
                    break;
                case Calendar.NOVEMBER:
                    tv_Date.setText("November " + mCalendar.get(Calendar.DAY_OF_MONTH));
                    break;
                case Calendar.DECEMBER:
                    tv_Date.setText("December " + mCalendar.get(Calendar.DAY_OF_MONTH));
                    break;
            }
        }
    };

    private TimerTask task_Times = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 0;
            handler_Times.sendMessage(message);
        }
    };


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

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no further action. Other items go to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
