/*
 * Shows one swipeable page per entry in WifiServerThread.mClient, each with temperature and
 * humidity bars and arrows, a UV arrow and band image, and a live clock. Each page's root view and
 * widgets sit in parallel static lists, where the list index is the page index. addTHUActivity
 * appends one page, but only after onCreate has set init and mInflater. displayTempHumi and
 * displayUV wrap copied readings in messages to a static Handler, which calls MeterDisplayTempHumi
 * or MeterDisplayUV for that page. A Timer fires every 100 ms and posts to handler_Times, which
 * writes day, date and time onto every page.
 */
package tw.org.lormevex.morsensor_3;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import tw.org.lormevex.protocol.WifiServerThread;
import tw.org.lormevex.view.DisplayScreen;
import tw.org.lormevex.view.MyPagerAdapter;

public class ThuViewActivity_3 extends Activity {
    private static final String TAG = "ThuViewActivity_3";
    private ViewPager mViewPager;

    /**
     * Set in onCreate; while context is null the meter methods return without drawing.
     */
    public static LayoutInflater mInflater;
    public static Context context;

    /**
     * Both lists receive the same page at each index; viewList is the one handed to the pager
     * adapter.
     */
    public static ArrayList<View> views = new ArrayList<>();
    public static ArrayList<View> viewList = new ArrayList<>();
    private static Activity mThuViewActivity_3;

    /**
     * This and the following widget lists are indexed by page, the viewCount passed to the meter
     * methods.
     */
    public static ArrayList<TextView> tv_meter_temp = new ArrayList<>();
    public static ArrayList<TextView> tv_meter_humi = new ArrayList<>();
    public static ArrayList<TextView> tv_meter_UV = new ArrayList<>();

    public static ArrayList<TextView> tv_Week = new ArrayList<>();
    public static ArrayList<TextView> tv_Date = new ArrayList<>();
    public static ArrayList<TextView> tv_Times = new ArrayList<>();

    public static ArrayList<ImageView> img_meter_temp_Arrow = new ArrayList<>();
    public static ArrayList<ImageView> img_meter_humi_Arrow = new ArrayList<>();
    public static ArrayList<ImageView> img_meter_UV_Arrow = new ArrayList<>();

    public static ArrayList<ImageView> meter_humi = new ArrayList<>();
    public static ArrayList<ImageView> meter_temp = new ArrayList<>();
    public static ArrayList<ImageView> meter_uv = new ArrayList<>();

    Calendar mCalendar = new GregorianCalendar();
    /**
     * Cancelled in onDestroy; a cancelled Timer cannot be scheduled again, so each activity
     * instance relies on getting a fresh one from this initializer.
     */
    Timer timer = new Timer();
    static float aa = 0;

    /**
     * Reads back views.get(i), so i must equal the index of the page just appended, i.e.
     * views.size() before the call; e.g. with 2 pages and 3 clients, call with i = 2.
     */
    public static void addTHUActivity(int i) {
        Log.e(TAG, "i:" + i + " views.size():" + views.size() + " WifiServerThread.mClient.size():" + WifiServerThread.mClient.size());

        // Adds nothing until onCreate has run, or once there are as many pages as clients.
        if (init && views.size() < WifiServerThread.mClient.size()) {
            views.add(mInflater.inflate(R.layout.activity_thu_view, null));
            viewList.add(views.get(i));

            tv_Week.add((TextView) viewList.get(i).findViewById(R.id.tv_Week));
            tv_Date.add((TextView) viewList.get(i).findViewById(R.id.tv_Date));
            tv_Times.add((TextView) viewList.get(i).findViewById(R.id.tv_Times));

            tv_meter_temp.add((TextView) viewList.get(i).findViewById(R.id.tv_Temp));
            img_meter_temp_Arrow.add((ImageView) viewList.get(i).findViewById(R.id.temp_arrow));

            tv_meter_humi.add((TextView) viewList.get(i).findViewById(R.id.tv_Humi));
            img_meter_humi_Arrow.add((ImageView) viewList.get(i).findViewById(R.id.humi_arrow));

            tv_meter_UV.add((TextView) viewList.get(i).findViewById(R.id.tv_UV));
            img_meter_UV_Arrow.add((ImageView) viewList.get(i).findViewById(R.id.uv_arrow));

            meter_temp.add((ImageView) viewList.get(i).findViewById(R.id.imgTemp));
            meter_humi.add((ImageView) viewList.get(i).findViewById(R.id.imgHumi));
            meter_uv.add((ImageView) viewList.get(i).findViewById(R.id.imgUV));
        }
    }

    //region Draw

    public static void displayTempHumi(int viewCount, ArrayList<float[]> data) {
        // Each message carries its page index and a copy of the readings, because the caller
        // reuses its list and arrays for the next packet before the message is handled.
        handler.obtainMessage(DESPLAY_TH, viewCount, 0, copyOf(data)).sendToTarget();
    }

    /**
     * arg1 carries the page index; only element 0 of each array is drawn as UV.
     */
    public static void displayUV(int viewCount2, ArrayList<float[]> data) {
        handler.obtainMessage(DESPLAY_UV, viewCount2, 0, copyOf(data)).sendToTarget();
    }

    /**
     * Cloning a float array copies every value; a null element would throw a NullPointerException
     * here.
     */
    private static ArrayList<float[]> copyOf(ArrayList<float[]> data) {
        ArrayList<float[]> copy = new ArrayList<>();
        for (float[] d : data) copy.add(d.clone());
        return copy;
    }

    /**
     * Message codes for the static handler; any other what value is ignored.
     */
    private final static int DESPLAY_TH = 0x80;
    private final static int DESPLAY_UV = 0xC0;


    /**
     * The no-argument constructor binds this handler to the looper of the thread that first loads
     * the class, so every meter update runs on that thread.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ArrayList<float[]> data = (ArrayList<float[]>) msg.obj;
            try {
                switch (msg.what) {
                    case DESPLAY_TH:
                        // Every array in the list is drawn onto the same page, so only the last
                        // one stays visible, e.g. two arrays → the second overwrites the first.
                        for (int i = 0; i < data.size(); i++) {
                            MeterDisplayTempHumi(data.get(i)[0], data.get(i)[1], msg.arg1);
                        }
                        break;
                    case DESPLAY_UV:
                        for (int i = 0; i < data.size(); i++) {
                            MeterDisplayUV(data.get(i)[0], msg.arg1);
                        }
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString() + " data.size():" + data.size());
            }
        }
    };


    /**
     * Values are clamped only at 100; negative values pass through to the text and arrows.
     */
    public static void MeterDisplayTempHumi(float TempData, float HumiData, int viewCount) {
        if (context == null) return;

        if (TempData > 100) {
            TempData = 100;
        }
        if (HumiData > 100) {
            HumiData = 100;
        }
        Log.d(TAG, "viewCount:" + viewCount + " Temp:" + TempData + " Humi:" + HumiData);

        // Truncates to one decimal, e.g. 23.47 → 23.4.
        tv_meter_temp.get(viewCount).setText((int) (TempData * 10) / 10.0F + "");

        tv_meter_humi.get(viewCount).setText((int) (HumiData * 10) / 10.0F + "");

        ImageView imgTemp = meter_temp.get(viewCount);
        // Bar height is temp × 5 × time, e.g. 20 °C with time 1 gives 100; below 0 °C it is 0.
        MyImageViewSize(imgTemp, Math.max(0, (int) (TempData * 5.0 * DisplayScreen.time)));

        // Arrow Y is 410·t − temp·5·t − 30·t² with t = DisplayScreen.time, e.g. t = 1 and 20 °C
        // give 280; −10 °C gives 430.
        img_meter_temp_Arrow.get(viewCount).setY(410 * DisplayScreen.time - (int) (TempData * 5.0 * DisplayScreen.time) - (30 * DisplayScreen.time * DisplayScreen.time));

        ImageView imgHumi = meter_humi.get(viewCount);
        // Humidity bar height is 3.4 per percent × time, e.g. 50 % with time 1 gives 170.
        MyImageViewSize(imgHumi, (int) (HumiData * 3.4 * DisplayScreen.time));

        // The arrow uses 3.5 per percent, e.g. 50 % with time 1 gives 430 − 175 − 25 = 230.
        img_meter_humi_Arrow.get(viewCount).setY((430) * DisplayScreen.time - (int) (HumiData * 3.5 * DisplayScreen.time) - (25 * DisplayScreen.time * DisplayScreen.time));
    }

    /**
     * setLayoutParams is what makes the view lay out again at the new height; changing the field
     * alone would not.
     */
    private static void MyImageViewSize(ImageView imgTemp, int i) {
        ViewGroup.LayoutParams lpTemp = imgTemp.getLayoutParams();
        lpTemp.height = i;
        imgTemp.setLayoutParams(lpTemp);
    }

    public static void MeterDisplayUV(float UVData, int viewCount) {

        if (context == null) return;
        // Shows the raw float with no truncation, unlike the temperature and humidity text.
        tv_meter_UV.get(viewCount).setText(UVData + "");
        Log.d(TAG, "viewCount2:" + viewCount + " UVData:" + UVData);

        // The integer part picks a band base (0, 90, then +80 per step) and the fraction adds up
        // to 89·time, cut by the short cast, e.g. UV 2.5 with time 1 → 90 + 44 = 134. Band 12,
        // values above 12 and negative values leave X unchanged.
        switch ((int) (1 * UVData)) {
            case 0:
                img_meter_UV_Arrow.get(viewCount).setX(0);
                break;

            case 1:
                img_meter_UV_Arrow.get(viewCount).setX((short) (UVData % 1.0 * 89.0 * DisplayScreen.time));
                break;

            case 2:
                img_meter_UV_Arrow.get(viewCount).setX(90 * DisplayScreen.time + (short) (UVData % 1.0 * 89.0 * DisplayScreen.time));
                break;

            case 3:
                img_meter_UV_Arrow.get(viewCount).setX(170 * DisplayScreen.time + (short) (UVData % 1.0 * 89.0 * DisplayScreen.time));
                break;

            case 4:
                img_meter_UV_Arrow.get(viewCount).setX(250 * DisplayScreen.time + (short) (UVData % 1.0 * 89.0 * DisplayScreen.time));
                break;

            case 5:
                img_meter_UV_Arrow.get(viewCount).setX(330 * DisplayScreen.time + (short) (UVData % 1.0 * 89.0 * DisplayScreen.time));
                break;

            case 6:
                img_meter_UV_Arrow.get(viewCount).setX(410 * DisplayScreen.time + (short) (UVData % 1.0 * 89.0 * DisplayScreen.time));
                break;

            case 7:
                img_meter_UV_Arrow.get(viewCount).setX(490 * DisplayScreen.time + (short) (UVData % 1.0 * 89.0 * DisplayScreen.time));
                break;

            case 8:
                img_meter_UV_Arrow.get(viewCount).setX(570 * DisplayScreen.time + (short) (UVData % 1.0 * 89.0 * DisplayScreen.time));
                break;

            case 9:
                img_meter_UV_Arrow.get(viewCount).setX(650 * DisplayScreen.time + (short) (UVData % 1.0 * 89.0 * DisplayScreen.time));
                break;

            case 10:
                img_meter_UV_Arrow.get(viewCount).setX(730 * DisplayScreen.time + (short) (UVData % 1.0 * 89.0 * DisplayScreen.time));
                break;

            case 11:
                img_meter_UV_Arrow.get(viewCount).setX(810 * DisplayScreen.time + (short) (UVData % 1.0 * 89.0 * DisplayScreen.time));
                break;

            case 12:
                break;
        }

        // Band image: below 3 micro (0 returns early with the same image), 3–6 general, 6–8 high,
        // 8–11 over, 11 and above danger; NaN matches no branch and leaves the image unchanged.
        if (UVData == 0) {
            meter_uv.get(viewCount).setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.uv_status_micro));
            return;
        } else if (UVData < 3) {
            meter_uv.get(viewCount).setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.uv_status_micro));
        } else if (UVData >= 3 && UVData < 6) {
            meter_uv.get(viewCount).setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.uv_status_general));
        } else if (UVData >= 6 && UVData < 8) {
            meter_uv.get(viewCount).setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.uv_status_high));
        } else if (UVData >= 8 && UVData < 11) {
            meter_uv.get(viewCount).setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.uv_status_over));
        } else if (UVData >= 11) {
            meter_uv.get(viewCount).setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.uv_status_danger));
        }
    }

    //endregion Draw
    private static boolean init = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //region 全螢幕代碼
        //去除標題
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //螢幕恆亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //endregion 全螢幕代碼
        setContentView(R.layout.activity_thu_view_activity_3);
        Log.d(TAG, "--- ON CREATE ---");

        mInflater = getLayoutInflater();
        mInflater = LayoutInflater.from(this);

        // The static context keeps this activity referenced after onDestroy, and the meter methods
        // keep drawing onto its pages.
        context = this;

        mThuViewActivity_3 = this;
        // Must be set before the page loop below, because addTHUActivity adds nothing while init
        // is false.
        init = true;

        //region 解析度
        DisplayScreen.DisplayScreen(mThuViewActivity_3);// 解析度
        //endregion 解析度

        if (views.size() < WifiServerThread.mClient.size()) {
            // Fills the gap from the current page count up to the client count, e.g. 1 page and 3
            // clients → adds pages 1 and 2; pages from an earlier instance are reused because the
            // lists are static.
            for (int i = views.size(); i < WifiServerThread.mClient.size(); i++) {
                addTHUActivity(i);
            }
        }

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter receives viewList as it stands at this point.
        mViewPager.setAdapter(new MyPagerAdapter(viewList));
        mViewPager.setCurrentItem(0);

        // First run is immediate, then every 100 ms, so the seconds display updates ten times a
        // second.
        timer.schedule(task_Times, 0, 100);// 開始後,每間格100毫秒執行一次
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "--- ON DESTROY ---");
        // Stops future task runs; a message already posted to handler_Times can still be handled
        // after this.
        timer.cancel();//取消计时器
        timer.purge();//清除计时器内的内容
    }

    private TimerTask task_UV = new TimerTask() {
        public void run() {
            Message message = new Message();
            message.what = 0;
        }
    };

    /**
     * An instance Handler created during construction, so the Timer thread's messages are handled
     * on the activity's thread, where views may be changed.
     */
    private Handler handler_Times = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Refresh the calendar so AM/PM and the date follow the current time
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            String ampm = "";
            // "hh" is the 12-hour clock (01–12); AM or PM comes from HOUR_OF_DAY on mCalendar,
            // which was refreshed just above.
            String times = DateFormat.format("hh:mm:ss", new Date().getTime()).toString();
            if (mCalendar.get(Calendar.HOUR_OF_DAY) < 12) {
                ampm = times + " AM";
            } else {
                ampm = times + " PM";
            }
            // Calendar's day constants map to upper-case English names.
            int Week = mCalendar.get(Calendar.DAY_OF_WEEK);
            String dayOfWeek = "";
            switch (Week) {
                case Calendar.MONDAY:
                    dayOfWeek = "MONDAY";
                    break;

                case Calendar.TUESDAY:
                    dayOfWeek = "TUESDAY";
                    break;

                case Calendar.WEDNESDAY:
                    dayOfWeek = "WEDNESDAY";
                    break;

                case Calendar.THURSDAY:
                    dayOfWeek = "THURSDAY";
                    break;

                case Calendar.FRIDAY:
                    dayOfWeek = "FRIDAY";
                    break;

                case Calendar.SATURDAY:
                    dayOfWeek = "SATURDAY";
                    break;

                case Calendar.SUNDAY:
                    dayOfWeek = "SUNDAY";
                    break;
                default:
                    break;
            }

            String Date = "";
            // Calendar.MONTH is zero-based, e.g. MONTH 2 with DATE 5 gives "March 5".
            switch (mCalendar.get(Calendar.MONTH)) {
                case 0:
                    Date = "January " + mCalendar.get(Calendar.DATE);
                    break;
                case 1:
                    Date = "February " + mCalendar.get(Calendar.DATE);
                    break;
                case 2:
                    Date = "March " + mCalendar.get(Calendar.DATE);
                    break;
                case 3:
                    Date = "April " + mCalendar.get(Calendar.DATE);
                    break;
                case 4:
                    Date = "May " + mCalendar.get(Calendar.DATE);
                    break;
                case 5:
                    Date = "June " + mCalendar.get(Calendar.DATE);
                    break;
                case 6:
                    Date = "July " + mCalendar.get(Calendar.DATE);
                    break;
                case 7:
                    Date = "August " + mCalendar.get(Calendar.DATE);
                    break;
                case 8:
                    Date = "September " + mCalendar.get(Calendar.DATE);
                    break;
                case 9:
                    Date = "October " + mCalendar.get(Calendar.DATE);
                    break;
                case 10:
                    Date = "November " + mCalendar.get(Calendar.DATE);
                    break;
                case 11:
                    Date = "December " + mCalendar.get(Calendar.DATE);
                    break;
            }
            // Relies on tv_Week, tv_Date and tv_Times each having at least views.size() entries,
            // which holds because addTHUActivity appends to all of them together.
            for (int i = 0; i < views.size(); i++) {
                if (tv_Week != null) {
                    tv_Week.get(i).setText(dayOfWeek);
                    tv_Date.get(i).setText(Date);
                    tv_Times.get(i).setText(ampm);
                }
            }
        }
    };


    /**
     * Runs on the Timer's own thread and only sends a message, leaving the view updates to
     * handler_Times.
     */
    private TimerTask task_Times = new TimerTask() {
        public void run() {
            Message message = new Message();
            message.what = 0;
            handler_Times.sendMessage(message);
        }
    };
}
