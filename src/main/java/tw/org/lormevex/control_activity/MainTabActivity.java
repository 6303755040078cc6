/*
 * Shows live readings from several WiFi-connected sensor devices in a tabbed pager. A Main page
 * lists one row per device with a start button and a battery button, and each further page is a
 * detail view chosen by that device's sensor code. Incoming data enters through the static
 * DisplaySensorData, which keeps text in static arrays and posts messages to a static handler.
 * That handler writes the main-list text and calls displaySensorDataPage, which parses the text
 * into static strings and writes them into per-device view lists. Those lists are filled when the
 * adapter's getPageTitle inflates each page, so pages must exist before data is shown. A
 * one-second timer refreshes the clock strings, a two-minute runnable raises temperature offsets,
 * and onDestroy clears the shared static state.
 */
package tw.org.lormevex.control_activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.dataManage.MorSensorParameter;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.protocol.WifiServerThread;
import tw.org.lormevex.view.AlcoholView;
import tw.org.lormevex.view.IRIView;
import tw.org.lormevex.view.MyGLRenderer;

public class MainTabActivity extends ActivityForExtend
{
    private static final String TAG = "MainTabActivity";
    private TabLayout mTabs;
    private ViewPager mViewPager;
    /**
     * Drives the one-second clock tick started in onCreate; onDestroy cancels it.
     */
    Timer timer = new Timer();
    /**
     * One map per device row built by addListView, holding that row's address view and start
     * button; onDestroy clears it.
     */
    ArrayList<HashMap> objectList = new ArrayList<HashMap>();
    private Context context;
    /**
     * Points at the live instance so static code can reach a Context and finish the activity;
     * onDestroy sets it back to null.
     */
    public static Activity mMainTabActivity;
    /**
     * Tab titles in page order: "Main" first, then one entry per connected device, so device i has
     * title index i + 1.
     */
    public static List<String> tabName;
    /**
     * Page views in the order getPageTitle inflates them; instantiateItem reads them by position,
     * so index 0 is the Main list and index i + 1 is device i's page.
     */
    public static List<View> views;
    public static int tempSensor;
    /**
     * Device count plus one for the Main page, set in onCreate and returned by getCount.
     */
    private static int pageCount;
    LinearLayout linear_main;
    ImageView imgMain;
    public static ViewGroup viewContainer;
    /**
     * A single IRIView shared by every device; displaySensorDataPage moves it into a device's
     * frame once that device's IRI run ends.
     */
    static View iriViews;
    /**
     * Per-device views for the -56 page in the order max, min, progress text; only filled, and
     * only read, when MorSensorParameter.iriTemperatureVersion is set.
     */
    public static List[] tv_List_IRI = new ArrayList[5];
    /**
     * Per-device frame inside the -56 page that receives the shared IRI view.
     */
    public static FrameLayout[] framelayouArray = new FrameLayout[5];
    public static ImageButton imgIriStart, imgSpo2Start;
    /**
     * Values for Message.what on the static handler; the page-text kind is accepted but does
     * nothing.
     */
    private static final int DESPLAY_SENSOR_DATA_PAGE_TEXT = 0,
            DESPLAY_SENSOR_DATA_TEXT = 1, DESPLAY_SENSOR_POWER_TEXT = 2;
    /**
     * Battery text view of each device row, added in device order by addListView, so the device
     * index is also the list index.
     */
    public static ArrayList<TextView> tv_device_power_data = new ArrayList<TextView>();
    /**
     * Data text view of each device row, indexed by device in the same way as the battery list.
     */
    public static ArrayList<TextView> tv_device_sensor_data = new ArrayList<TextView>();
    /**
     * Per-device flag set when a start request is sent; while it is true, the row's start button
     * sends nothing more, and onDestroy clears every entry.
     */
    public static boolean[] device_start = new boolean[MorSensorParameter.clientCount];
    /**
     * Per-device offset that the two-minute runnable raises in steps of 0.5.
     */
    public static float temptureCalibration[] = new float[MorSensorParameter.clientCount];
    /**
     * Latest numeric array per device; DisplaySensorData replaces a whole row with the array it
     * receives, and only the -48 page reads it.
     */
    static float[][] sensorData = new float[5][20];
    /**
     * Per-device text pieces: the *_data1 and *_data2 arrays hold the two halves that get joined,
     * and the display arrays hold the joined text that goes into the message.
     */
    private static String[] device_display_data = new String[MorSensorParameter.clientCount],
            device_sensor_data1 = new String[MorSensorParameter.clientCount],
            device_sensor_data2 = new String[MorSensorParameter.clientCount],
            device_display_data2 = new String[MorSensorParameter.clientCount],
            device_power_data1 = new String[MorSensorParameter.clientCount],
            device_power_data2 = new String[MorSensorParameter.clientCount];
    /**
     * Posts the temperature-offset runnable; it is static so the static runnable can reschedule
     * itself through it.
     */
    public static Handler mHandler = new Handler();
    /**
     * Appends a tab title; it has to run before the adapter is attached, because getCount and
     * getPageTitle read tabName by position.
     */
    public static void addTabView(String id)
    {
        Log.e(TAG, "addTabView:"+id);
        tabName.add(id);
    }
    /**
     * Finishes the current instance when one is live; after onDestroy has cleared mMainTabActivity
     * this does nothing.
     */
    public static void closeActivity()
    {
        Log.e(TAG, "mMainTabActivity.finish()");
        if (null != mMainTabActivity) {
            mMainTabActivity.finish();
        }
    }
    /**
     * Applies sensor and battery text to the views: DisplaySensorData posts messages here with
     * arg1 as the device index, arg2 as the sensor code and obj as the text.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DESPLAY_SENSOR_DATA_PAGE_TEXT:
                    break;
                case DESPLAY_SENSOR_DATA_TEXT:
                    // Every data message first updates the device's row on the Main page.
                    tv_device_sensor_data.get(msg.arg1).setText("" + msg.obj);
                    // Only the codes listed here have a detail page that displaySensorDataPage
                    // updates; any other code changes the Main row alone.
                    if (msg.arg2 == -128 ||
                            msg.arg2 == -64 ||
                            msg.arg2 == -56 ||
                            msg.arg2 == -96 ||
                            msg.arg2 == -94 ||
                            msg.arg2 == 82 ||
                            msg.arg2 == -124 ||
                            msg.arg2 == -122 ||
                            msg.arg2 == -60 ||
                            msg.arg2 == -58 ||
                            msg.arg2 == -120 ||
                            msg.arg2 == -48 ||
                            msg.arg2 == -92 ||
                            msg.arg2 == -116 ||
                            msg.arg2 == -118 ||
                            msg.arg2 == 8
                            )
                    {
                        displaySensorDataPage(msg.arg2, msg.arg1, msg.obj.toString());
                    }
                    break;
                case DESPLAY_SENSOR_POWER_TEXT:
                    tv_device_power_data.get(msg.arg1).setText("" + msg.obj);
                    break;
            }
        }
    };
    /**
     * Entry point for a decoded reading: it keeps the text for the device, stores s_data for the
     * IMU page and posts a message so the view changes happen in the handler. Codes 20 and 44 go
     * to the battery line; every other code goes to the data line.
     */
    public static void DisplaySensorData(short sensor, int device, String data_infor, float[] s_data)
    {
        // Codes 44 and 20 both feed the two-line power text: 44 supplies the first line and 20 the
        // second. Until the other code arrives, its line holds a fixed placeholder.
        if (sensor == 20 || sensor == 44)
        {
            if (sensor == 44)
            {
                device_power_data1[device] = data_infor;

                // The placeholder is written only when no value exists yet, so it never replaces a
                // real one.
                if (device_power_data2[device] == null)
                {
                    device_power_data2[device] = "\u672a\u5145\u96fb";
                }
                device_display_data2[device] = device_power_data1[device]+ "\n" + device_power_data2[device];
            }
            else if (sensor == 20)
            {
                device_power_data2[device] = data_infor;
                if (device_power_data1[device] == null)
                {
                    device_power_data1[device] = "\u96fb\u6c60\u96fb\u91cf";
                }
                device_display_data2[device] = device_power_data1[device]+ "\n" + device_power_data2[device];
            }
            // Battery messages carry the joined two-line text; arg2 carries the code but the
            // handler ignores it for this kind.
            Message msg = handler.obtainMessage(DESPLAY_SENSOR_POWER_TEXT,device,sensor,device_display_data2[device]);
            handler.sendMessage(msg);
        }
        else
        {
            // Codes -128 and -64 each supply half of one display text, and either arrival joins
            // the latest first half with the latest second half.
            if(sensor == -128) {
                device_sensor_data1[device] = data_infor;
                device_display_data[device] = device_sensor_data1[device] +device_sensor_data2[device];
            }
            else if(sensor == -64)
            {
                device_sensor_data2[device] = data_infor;
                device_display_data[device] = device_sensor_data1[device] +device_sensor_data2[device];
            }
            else
            {
                device_display_data[device] = data_infor;
            }
            // Stores the caller's array itself, so the IMU page shows whatever that array holds
            // when the handler runs.
            sensorData[device] = s_data;
            // The message carries a snapshot string, so the handler shows the text that was
            // current when this call was made.
            Message msg = handler.obtainMessage(DESPLAY_SENSOR_DATA_TEXT,device,sensor,device_display_data[device]);
            handler.sendMessage(msg);
        }

    }
    /**
     * Latest parsed value of each kind, shared by all devices: a second device with the same
     * sensor code overwrites the first device's value before it is drawn.
     */
    static String week, date, temp, uv, pressure, pressure_temp, co, co2, humi, time, time2, spo2, hr, ird, mic, pm25, alcohol, spectrometer, alcohol_infor, usd, color, hcho;
    /**
     * The newline-split lines of the text being parsed, kept in a static field between calls.
     */
    static String data[] ;
    /**
     * Runs in two passes: the first switch parses data_infor, split on newlines, into the static
     * value strings; the second writes those strings into the views of the given device. A parse
     * failure is caught and ignored, so the previous value is written again.
     */
    private static void displaySensorDataPage(int sensor, int device, String data_infor)
    {
        data = data_infor.split("\n");
        switch (sensor)
        {
            case -128:
            case -64:
                try
                {
                    // Each substring drops a fixed label prefix before parsing; temperature and
                    // humidity lose their decimals through the int cast, for example "23.7"
                    // becomes 23.
                    temp = "" + (int)Float.parseFloat(data[0].substring(6));
                    humi = "" + (int)Float.parseFloat(data[1].substring(6));
                    // Keeps one decimal by truncating: 4.27 gives 42 after multiplying by ten and
                    // casting, then 4.2.
                    uv = "" + (int)(Float.parseFloat(data[2].substring(4)) * 10) / 10.0F;
                }catch (Exception e){}
                break;
            case -124:
                    try
                    {
                        // Truncates to two decimals: 1.239 gives 123, then 1.23.
                        co = "" + (int)(Float.parseFloat(data[1]) * 100) / 100.0F;
                    }catch (Exception e){}
                break;
            case -122:
                try
                {
                    co2 = "" + (int)Float.parseFloat(data[1]);
                }catch (Exception e){}
                break;
            // Code -56 drives the thermal page: it updates the IRI view, shows progress text and,
            // once the device's count reaches zero, puts the shared view into this device's frame.
            case -56:
                    IRIView.setViewCount(device);
                    // Progress text is the part after the first colon, up to any second colon.
                    if(MorSensorParameter.iriTemperatureVersion)
                    {
                        ((TextView)tv_List_IRI[device].get(2)).setText(data_infor.split(":")[1]);
                    }
                    // A count of zero means the run has ended: the progress label is hidden, the
                    // shared view is moved here and the start button is enabled again.
                    if(WiFiControlActivity.iriCount[device] == 0)
                    {
                        if(MorSensorParameter.iriTemperatureVersion)
                        {
                            ((TextView)tv_List_IRI[device].get(2)).setVisibility(View.INVISIBLE);
                        }
                        // Emptying the frame first keeps a single child; the shared view must have
                        // no parent when it is added, because Android refuses to add a view that
                        // already has one.
                        framelayouArray[device].removeAllViews();
                        framelayouArray[device].addView(iriViews, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        // The index is device + 1 because views index 0 holds the Main page.
                        views.get(device + 1).findViewById(R.id.imgIriStart).setEnabled(true);
                    }
                break;
            case -96:
                try{
                    // Both values keep one decimal by truncation, after dropping a six-character
                    // prefix and a three-character prefix.
                    spo2 = ""+(int)(Float.parseFloat(data[0].substring(6))*10)/10.0F;
                    hr = ""+(int)(Float.parseFloat(data[1].substring(3))*10)/10.0F;
                }catch (Exception e){}
                break;
            case -60:
                try{
                    // The value sits on the second line; one decimal is kept, for example 12.58
                    // gives 12.5.
                    ird ="" + (int)(Float.parseFloat(data[1])*10)/10.0F;
                }catch (Exception e){}
                break;
            case -58:
                try{
                    usd ="" + (int)(Float.parseFloat(data[1])*10)/10.0F;
                }catch (Exception e){}
                break;
            case -120:
                try{
                    // Lines two and four hold the two values; if either fails to parse, the catch
                    // leaves the later one unchanged.
                    pressure ="" + (int)(Float.parseFloat(data[1])*10)/10.0F;
                    pressure_temp ="" + (int)(Float.parseFloat(data[3])*10)/10.0F;
                }catch (Exception e){}
                break;
            case -92:
                try{
                    // Keeps the text between a four-character prefix and the last two characters,
                    // with no number parsing.
                    mic = "" +data[0].substring(4,data[0].length()-2);
                }catch (Exception e){}
                break;
            case -116:
                try{
                    // The int cast truncates decimal text, so "12.5" shows as 12.
                    pm25 =""+ (int)Float.parseFloat(data[1]);
                }catch (Exception e){}
                break;
            case 8:
                try{
                    spectrometer = data[0].substring(4,data[0].length()-2);
                }catch (Exception e){}
                break;
            case -118:
                try{
                    // Only a number replaces the last value, since the level bands parse it.
                    Float.parseFloat(data[1]);
                    hcho = data[1];
                }catch (Exception e){}
                break;
            case -94:
                try{
                    // Keeps three decimals by truncation: 0.1239 gives 123, then 0.123.
                    alcohol = ""+(int)(Float.parseFloat(data[1])*1000)/1000.0F;
                }catch (Exception e){}
                break;
            case 82:

                try
                {
                    // Three lines give three integers with prefixes of five, seven and six
                    // characters; each becomes two uppercase hex digits, so 255, 128 and 0 give
                    // "FF8000". A value above 255 gives three digits, for example 300 gives "12C".
                    String co1 = data[0].substring(5);
                    // This local co2 shadows the static field, so the static co2 value is left
                    // alone here.
                    String co2 = data[1].substring(7);
                    String co3 = data[2].substring(6);
                    String c1 = String.format("%02X", Integer.parseInt(co1));
                    String c2 = String.format("%02X", Integer.parseInt(co2));
                    String c3 = String.format("%02X", Integer.parseInt(co3));
                    color = c1 + c2 + c3;
                }catch (Exception e){
                    Log.e(TAG, "displaySensorDataPage Color:"+e.toString());
                }
                break;
        }

        // Second pass: writes the parsed strings into the views of this device's page, using the
        // view order that getPageTitle set up for that code.
        switch (sensor) {
            // For both -128 and -64, index 0 gets the weekday and date, indexes 1 and 2 get the
            // AM/PM mark and the time from the clock tick, and then the sensor values; -128 writes
            // temp and humi, while -64 writes uv.
            case -128:
                ((TextView)tv_List_THU[device].get(0)).setText(week+"\n"+date);
                ((TextView)tv_List_THU[device].get(1)).setText(time);
                ((TextView)tv_List_THU[device].get(2)).setText(time2);
                ((TextView)tv_List_THU[device].get(4)).setText(temp);
                ((TextView)tv_List_THU[device].get(5)).setText(humi);
                break;
            case -64:
                ((TextView)tv_List_THU[device].get(0)).setText(week+"\n"+date);
                ((TextView)tv_List_THU[device].get(1)).setText(time);
                ((TextView)tv_List_THU[device].get(2)).setText(time2);
                ((TextView)tv_List_THU[device].get(3)).setText(uv);
                break;
            // Reads the stored numeric array rather than the text: the first three values keep one
            // decimal and the other six keep three, by truncation, so -1.27 shows -1.2.
            case -48:
                ((TextView)tv_List_IMU[device].get(0)).setText(""+(int)(sensorData[device][0]*10)/10.0F);
                ((TextView)tv_List_IMU[device].get(1)).setText(""+(int)(sensorData[device][1]*10)/10.0F);
                ((TextView)tv_List_IMU[device].get(2)).setText(""+(int)(sensorData[device][2]*10)/10.0F);
                ((TextView)tv_List_IMU[device].get(3)).setText(""+(int)(sensorData[device][3]*1000)/1000.0F);
                ((TextView)tv_List_IMU[device].get(4)).setText(""+(int)(sensorData[device][4]*1000)/1000.0F);
                ((TextView)tv_List_IMU[device].get(5)).setText(""+(int)(sensorData[device][5]*1000)/1000.0F);
                ((TextView)tv_List_IMU[device].get(6)).setText(""+(int)(sensorData[device][6]*1000)/1000.0F);
                ((TextView)tv_List_IMU[device].get(7)).setText(""+(int)(sensorData[device][7]*1000)/1000.0F);
                ((TextView)tv_List_IMU[device].get(8)).setText(""+(int)(sensorData[device][8]*1000)/1000.0F);
                break;
            case -124:
                ((TextView)tv_List_CO[device].get(0)).setText(co);
                break;
            case -122:
                ((TextView)tv_List_CO2[device].get(0)).setText(co2);
                break;
            case -120:
                ((TextView)tv_List_Pressure[device].get(0)).setText(pressure);
                ((TextView)tv_List_Pressure[device].get(1)).setText(pressure_temp);
                break;
            case -60:
                ((TextView)tv_List_IRD[device].get(0)).setText(ird);
                break;
            case -58:
                ((TextView)tv_List_USD[device].get(0)).setText(usd);
                break;
                case -94:
                ((TextView)tv_List_Alcohol[device].get(0)).setText(alcohol);

                // The bands split at 0.25, 0.5, 0.75, 1.25, 1.75 and 2.25 (AlcoholView.BAND_LIMITS),
                // and each picks a fixed two-line message. alcohol must hold a parsable number
                // here, since this part is outside the try blocks.
                alcohol_infor = AlcoholView.describe(Float.parseFloat(alcohol));
                ((TextView)tv_List_Alcohol[device].get(1)).setText(alcohol_infor);
                break;
            case -92:
                ((TextView)tv_List_MIC[device].get(0)).setText(mic);
                break;
            case -116:
                ((TextView)tv_List_PM25[device].get(0)).setText(pm25);

                // pm25 holds integer text from the int cast above, which lets Integer.parseInt
                // read it. The first band it falls below picks both images, for example 40 is not
                // below 35.4 but is below 54.4, so it gets level03 and bad. Values of 500 or more
                // change no image.
                if(Integer.parseInt(pm25) < 15.4)
                {
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_PM25[device].get(0), R.drawable.pm2_5_level01);
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_PM25[device].get(1), R.drawable.pm2_5_good);
                }
                else if(Integer.parseInt(pm25) < 35.4)
                {
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_PM25[device].get(0), R.drawable.pm2_5_level02);
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_PM25[device].get(1), R.drawable.pm2_5_ordinary);
                }
                else if(Integer.parseInt(pm25) < 54.4)
                {
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_PM25[device].get(0), R.drawable.pm2_5_level03);
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_PM25[device].get(1), R.drawable.pm2_5_bad);
                }
                else if(Integer.parseInt(pm25) < 150.4)
                {
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_PM25[device].get(0), R.drawable.pm2_5_level04);
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_PM25[device].get(1), R.drawable.pm2_5_very_bad);
                }
                else if(Integer.parseInt(pm25) < 250.4)
                {
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_PM25[device].get(0), R.drawable.pm2_5_level05);
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_PM25[device].get(1), R.drawable.pm2_5_danger);
                }
                else if(Integer.parseInt(pm25) < 500)
                {
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_PM25[device].get(0), R.drawable.pm2_5_level06);
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_PM25[device].get(1), R.drawable.pm2_5_very_danger);
                }
                break;
            case -118:
                ((TextView)tv_List_HCHO[device].get(0)).setText(hcho);
                // No number has come yet: the level image stays as it was.
                if (hcho == null) break;

                // The first limit the value is below picks the level image: 0.6 is not below 0.5
                // but is below 0.8, so it gets level03; values of 20 or more leave the image
                // unchanged.
                if(Float.parseFloat(hcho) < 0.08)
                {
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_HCHO[device].get(0), R.drawable.hcho_app_level01);
                }
                else if(Float.parseFloat(hcho) < 0.5)
                {
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_HCHO[device].get(0), R.drawable.hcho_app_level02);
                }
                else if(Float.parseFloat(hcho) < 0.8)
                {
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_HCHO[device].get(0), R.drawable.hcho_app_level03);
                }
                else if(Float.parseFloat(hcho) < 5)
                {
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_HCHO[device].get(0), R.drawable.hcho_app_level04);
                }
                else if(Float.parseFloat(hcho) < 15)
                {
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_HCHO[device].get(0), R.drawable.hcho_app_level05);
                }
                else if(Float.parseFloat(hcho) < 20)
                {
                    DataTransform.setImageViewDrawable(mMainTabActivity, (ImageView)img_List_HCHO[device].get(0), R.drawable.hcho_app_level06);
                }
                break;
            case -96:
                ((TextView)tv_List_spo2[device].get(0)).setText(spo2);
                ((TextView)tv_List_spo2[device].get(1)).setText(hr);
                // Once the device's spo2 flag is false, the testing label is hidden and the
                // restart button is shown again.
                if(!WiFiControlActivity.spo2Count[device])
                {
                    ((TextView)tv_List_spo2[device].get(2)).setVisibility(View.GONE);
                    views.get(device + 1).findViewById(R.id.imgSpo2Start).setVisibility(View.VISIBLE);
                }
                break;
            case 8:
                ((TextView)tv_List_Spectrometer[device].get(0)).setText(spectrometer);
                break;
                case 82:
                ((TextView)tv_List_Color[device].get(0)).setText(color);
                break;
        }
    }
    /**
     * Per-device view lists for each page type, with five slots indexed by device; getPageTitle
     * fills a slot when it builds that device's page, and displaySensorDataPage reads it.
     */
    static List[] tv_List_IMU = new ArrayList[5];
    static List[] tv_List_CO = new ArrayList[5];
    static List[] tv_List_CO2 = new ArrayList[5];
    static List[] tv_List_IRD = new ArrayList[5];
    static List[] tv_List_USD = new ArrayList[5];
    static List[] tv_List_Pressure = new ArrayList[5];
    static List[] tv_List_Alcohol = new ArrayList[5];
    static List[] tv_List_Color = new ArrayList[5];
    static List[] tv_List_THU = new ArrayList[5];
    static List[] tv_List_MIC = new ArrayList[5];
    static List[] tv_List_PM25 = new ArrayList[5];
    static List[] img_List_PM25 = new ArrayList[5];
    static List[] tv_List_HCHO = new ArrayList[5];
    static List[] img_List_HCHO = new ArrayList[5];
    static List[] tv_List_Spectrometer = new ArrayList[5];
    static List[] tv_List_Button = new ArrayList[5];
    /**
     * GL views of code-80 pages, appended in build order rather than indexed by device.
     */
    static List<GLSurfaceView> tv_List_GLView = new ArrayList<GLSurfaceView>();
    static List[] tv_List_spo2 = new ArrayList[5];
    private TimerTask task_Times;
    private Handler handler_Times;
    Calendar mCalendar;
    /**
     * Shared by every button in the Main list. addListView gives start buttons the ID device and
     * battery buttons the ID device + 10, so ID % 10 is the device index and ID < 10 picks the
     * start branch; this relies on fewer than ten devices.
     */
    private View.OnClickListener clickHandler = new View.OnClickListener() {
        @Override
        public void onClick(final View v)
        {
            // Looks up the sensor code of the device this button belongs to.
            short sensorHex = MorSensorParameter.searchSensor(MorSensorParameter.sensorList.get(v.getId() % 10));
            Log.e(TAG, "clickHandler:"+v.getId()+" Sensor:"+sensorHex);
            if (v.getId()<10)
            {
                Log.d(TAG, "clickHandler:"+v.getId()+" Start! device_start:"+device_start[v.getId()]);
                // A start request goes out only once, until device_start is cleared again by
                // onDestroy.
                if (!device_start[v.getId()])
                {
                    device_start[v.getId()] = true;

                    tv_device_sensor_data.get(v.getId()).setText("Start!");
                    // For the -56 sensor with the temperature layout, the progress label is shown
                    // at 0% as the run starts.
                    if (sensorHex == -56 && MorSensorParameter.iriTemperatureVersion)
                    {
                        ((TextView)tv_List_IRI[v.getId()].get(2)).setVisibility(View.VISIBLE);
                        ((TextView)tv_List_IRI[v.getId()].get(2)).setText("0%");
                    }
                    WiFiControlActivity.sendWIFICommand(v.getId(), 0, MorSensorParameter.searchSensor(MorSensorParameter.sensorList.get(v.getId())));
                }
            }
            else
            {
                Log.d(TAG, "clickHandler:"+v.getId()+" receviceDelayStatus["+(v.getId()%10)+"]:"+WifiServerThread.receviceDelayStatus[v.getId()%10]);
                // A battery request is skipped while a -96 or -56 device has been started, so it
                // does not interrupt that device's run.
                if ((sensorHex != -96 && sensorHex != -56) || !device_start[v.getId()%10])
                {
                    // The network send runs on a new thread so the click handler returns at once.
                    new Thread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // A true delay flag suppresses this one request; either way the flag
                            // is then cleared, so the next click sends.
                            if (!WifiServerThread.receviceDelayStatus[v.getId()%10])
                            {
                                WiFiControlActivity.sendWIFICommand(v.getId()%10, 0, (short) 44);
                            }
                            WifiServerThread.receviceDelayStatus[v.getId()%10] = false;
                        }
                    }).start();
                }
            }
        }
    };
    /**
     * Serves pages whose views getPageTitle builds in advance: instantiateItem only places the
     * view stored at that index.
     */
    class MyPagerAdapter extends PagerAdapter
    {
        public ViewGroup getView()
        {
            return viewContainer;
        }
        @Override
        public int getCount()
        {
            // Main page plus one page per connected device.
            return pageCount;
        }
        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            // instantiateItem returns the page view itself, so identity is the page key.
            return (arg1 == arg0);
        }
        @Override
        public CharSequence getPageTitle(int position)   //給 Tab 的頁面 Title
        {
            Log.e(TAG, "getPageTitle position:"+position);
            // Position 0 is the Main list; any other position maps to the sensor code of device
            // position - 1.
            if(position != 0)
            {
                tempSensor = MorSensorParameter.searchSensor(MorSensorParameter.sensorList.get(position-1));
            }
            else
            {
                tempSensor = 0x00;
            }
                Log.e(TAG, "getPageTitle position:"+position+" tempSensor:"+tempSensor);
                final int position2 = position;
                View viewGroup = null;
                switch (tempSensor)
                {
                    case 0:
                        // The Main page: addListView fills linear_main with one row per device.
                        viewGroup = getLayoutInflater().inflate(R.layout.my_pager_items, viewContainer, false);
                        linear_main = (LinearLayout) viewGroup.findViewById(R.id.linear_main);
                        addListView();
                        break;
                    case -128:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_thu_view_3, viewContainer, false);
                        ImageView imgMain = (ImageView) viewGroup.findViewById(tw.org.lormevex.morsensor_3.R.id.imgMain);
                        DataTransform.setImageViewDrawable(context, imgMain, R.drawable.wifi_uv_bg);
                        List<TextView> list_thu = new ArrayList<TextView>();
                        TextView tvdate = (TextView)viewGroup.findViewById(R.id.tv_date);
                        TextView tvtime = (TextView)viewGroup.findViewById(R.id.tv_time);
                        TextView tvtime2 = (TextView)viewGroup.findViewById(R.id.tv_time2);
                        TextView tvuv = (TextView)viewGroup.findViewById(R.id.tv_uv);
                        TextView tvtemp = (TextView)viewGroup.findViewById(R.id.tv_temp);
                        TextView tvhumi = (TextView)viewGroup.findViewById(R.id.tv_humi);
                        // The order date, time, time2, uv, temp, humi gives the indexes 0 to 5
                        // that displaySensorDataPage writes.
                        list_thu.add(tvdate);
                        list_thu.add(tvtime);
                        list_thu.add(tvtime2);
                        list_thu.add(tvuv);
                        list_thu.add(tvtemp);
                        list_thu.add(tvhumi);
                        // Per-device lists are indexed by device, which is position - 1.
                        tv_List_THU[position-1] = list_thu;
                        break;
                    case -64:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_thu_view_3, viewContainer, false);
                        // The -64 display fills the same date, time and UV views as the -128 page.
                        List<TextView> list_uv = new ArrayList<TextView>();
                        for (int id : new int[] {R.id.tv_date, R.id.tv_time, R.id.tv_time2, R.id.tv_uv, R.id.tv_temp, R.id.tv_humi})
                            list_uv.add((TextView)viewGroup.findViewById(id));
                        tv_List_THU[position-1] = list_uv;
                        break;
                    case -124:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_co_view_3, viewContainer, false);
                        ImageView imgCoMain = (ImageView) viewGroup.findViewById(tw.org.lormevex.morsensor_3.R.id.imgMain);
                        DataTransform.setImageViewDrawable(context, imgCoMain, R.drawable.wifi_co_main);
                        List<TextView> list_co = new ArrayList<TextView>();
                        TextView tvco = (TextView)viewGroup.findViewById(R.id.tv_co_wifi);
                        list_co.add(tvco);
                        tv_List_CO[position-1] = list_co;
                        break;
                    case -122:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_co2_view_3, viewContainer, false);
                        ImageView imgCo2Main = (ImageView) viewGroup.findViewById(tw.org.lormevex.morsensor_3.R.id.imgMain);
                        DataTransform.setImageViewDrawable(context, imgCo2Main, R.drawable.wifi_co2_main);
                        List<TextView> list_co2 = new ArrayList<TextView>();
                        TextView tvco2 = (TextView)viewGroup.findViewById(R.id.tv_co2_wifi);
                        list_co2.add(tvco2);
                        tv_List_CO2[position-1] = list_co2;
                        break;
                    case -96:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_sp_o2_view_3, viewContainer, false);
                        ImageView imgSpo2Main = (ImageView) viewGroup.findViewById(tw.org.lormevex.morsensor_3.R.id.imgMain);
                        DataTransform.setImageViewDrawable(context, imgSpo2Main, R.drawable.wifi_spo2_bg);

                        TextView tvspo2 = (TextView)viewGroup.findViewById(R.id.tv_spo2_spo2);
                        TextView tvhr = (TextView)viewGroup.findViewById(R.id.tv_spo2_hr);
                        TextView tvtesting = (TextView)viewGroup.findViewById(R.id.tv_testing);
                        List<TextView> list_spo2 = new ArrayList<TextView>();
                        list_spo2.add(tvspo2);
                        list_spo2.add(tvhr);
                        list_spo2.add(tvtesting);
                        tv_List_spo2[position-1] = list_spo2;

                        // The restart button clears the shown values, marks the device started and
                        // resends the start command on a background thread.
                        imgSpo2Start = (ImageButton) viewGroup.findViewById(R.id.imgSpo2Start);
                        DataTransform.setImageButtonDrawable(context, imgSpo2Start, R.drawable.spo2_reset_icon);
                        imgSpo2Start.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tvtesting.setVisibility(View.VISIBLE);
                                v.setVisibility(View.GONE);
                                device_start[position2 - 1] = true;
                                tv_device_sensor_data.get(position2 - 1).setText("Start!");
                                tvspo2.setText("");
                                tvhr.setText("");
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Sends the device's own sensor code, the same value the
                                        // Main list start button sends.
                                        WiFiControlActivity.sendWIFICommand(position2 - 1, 0, MorSensorParameter.searchSensor(MorSensorParameter.sensorList.get(position2 - 1)));
                                    }
                                }).start();
                            }
                        });
                        break;
                    case -60:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_ird_view_3_wifi, viewContainer, false);
                        ImageView imgIrdMain = (ImageView) viewGroup.findViewById(tw.org.lormevex.morsensor_3.R.id.imgMain);
                        DataTransform.setImageViewDrawable(context, imgIrdMain, R.drawable.wifi_ird_main);
                        List<TextView> list_ird = new ArrayList<TextView>();
                        TextView tvIRD = (TextView)viewGroup.findViewById(R.id.tv_ird_wifi);
                        list_ird.add(tvIRD);
                        tv_List_IRD[position-1] = list_ird;
                        break;
                    case -58:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_usd_view_3_wifi, viewContainer, false);
                        ImageView imgUsdMain = (ImageView) viewGroup.findViewById(tw.org.lormevex.morsensor_3.R.id.imgMain);
                        DataTransform.setImageViewDrawable(context, imgUsdMain, R.drawable.wifi_usd_main);
                        List<TextView> list_usd = new ArrayList<TextView>();
                        TextView tvUSD = (TextView)viewGroup.findViewById(R.id.tv_usd_wifi);
                        list_usd.add(tvUSD);
                        tv_List_USD[position-1] = list_usd;
                        break;
                    case -120:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_pressure_view_3, viewContainer, false);
                        ImageView imgPressureMain = (ImageView) viewGroup.findViewById(tw.org.lormevex.morsensor_3.R.id.imgMain);
                        DataTransform.setImageViewDrawable(context, imgPressureMain, R.drawable.wifi_pressure_main);
                        List<TextView> list_pressure = new ArrayList<TextView>();
                        TextView tvPressure = (TextView)viewGroup.findViewById(R.id.tv_pressure_wifi);
                        TextView tvPressureTemp = (TextView)viewGroup.findViewById(R.id.tv_pressure_temp_wifi);
                        list_pressure.add(tvPressure);
                        list_pressure.add(tvPressureTemp);
                        tv_List_Pressure[position-1] = list_pressure;
                        break;
                    case -94:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_alcohol_view_3, viewContainer, false);
                        ImageView imgAlcoholMain = (ImageView) viewGroup.findViewById(tw.org.lormevex.morsensor_3.R.id.imgMain);
                        DataTransform.setImageViewDrawable(context, imgAlcoholMain, R.drawable.wifi_alco_main);
                        List<TextView> list_alcohol = new ArrayList<TextView>();
                        TextView tvAlcohol = (TextView)viewGroup.findViewById(R.id.tv_alco_wifi);
                        TextView tvAlcohol_infor = (TextView)viewGroup.findViewById(R.id.tv_alco_wifi_imfor);
                        // Index 0 gets the number and index 1 gets the level text in
                        // displaySensorDataPage.
                        list_alcohol.add(tvAlcohol);
                        list_alcohol.add(tvAlcohol_infor);
                        tv_List_Alcohol[position-1] = list_alcohol;
                        break;
                    case -48:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_imu_view_3, viewContainer, false);
                        ImageView imuflyMain = (ImageView) viewGroup.findViewById(tw.org.lormevex.morsensor_3.R.id.imgMain);
                        DataTransform.setImageViewDrawable(context, imuflyMain, R.drawable.wifi_motion_main);
                        List<TextView> list_imu = new ArrayList<TextView>();
                        TextView tvGyroX = (TextView)viewGroup.findViewById(R.id.tv_GyroX);
                        TextView tvGyroY = (TextView)viewGroup.findViewById(R.id.tv_GyroY);
                        TextView tvGyroZ = (TextView)viewGroup.findViewById(R.id.tv_GyroZ);
                        TextView tvAccX = (TextView)viewGroup.findViewById(R.id.tv_AccX);
                        TextView tvAccY = (TextView)viewGroup.findViewById(R.id.tv_AccY);
                        TextView tvAccZ = (TextView)viewGroup.findViewById(R.id.tv_AccZ);
                        TextView tvMagX = (TextView)viewGroup.findViewById(R.id.tv_MagX);
                        TextView tvMagY = (TextView)viewGroup.findViewById(R.id.tv_MagY);
                        TextView tvMagZ = (TextView)viewGroup.findViewById(R.id.tv_MagZ);
                        // Three gyro, three accelerometer and three magnetometer views, in the
                        // order the -48 display writes the nine values of sensorData.
                        list_imu.add(tvGyroX);
                        list_imu.add(tvGyroY);
                        list_imu.add(tvGyroZ);
                        list_imu.add(tvAccX);
                        list_imu.add(tvAccY);
                        list_imu.add(tvAccZ);
                        list_imu.add(tvMagX);
                        list_imu.add(tvMagY);
                        list_imu.add(tvMagZ);
                        tv_List_IMU[position-1] = list_imu;
                        break;
                    case 82:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_color_view_3, viewContainer, false);
                        ImageView imgColorMain = (ImageView) viewGroup.findViewById(tw.org.lormevex.morsensor_3.R.id.imgMain);
                        DataTransform.setImageViewDrawable(context, imgColorMain, R.drawable.wifi_color_main);
                        List<TextView> list_color = new ArrayList<TextView>();
                        TextView tvColor = (TextView)viewGroup.findViewById(R.id.tv_color_wifi);
                        list_color.add(tvColor);
                        tv_List_Color[position-1] = list_color;
                        break;
                    // The layout depends on iriTemperatureVersion, and the max, min and progress
                    // list is kept only for that layout, matching the guarded reads elsewhere.
                    case -56:
                        if (MorSensorParameter.iriTemperatureVersion)
                            viewGroup = getLayoutInflater().inflate(R.layout.activity_iri_view_3_wifi_new, viewContainer, false);
                        else
                            viewGroup = getLayoutInflater().inflate(R.layout.activity_iri_view_3_wifi, viewContainer, false);
                        ImageView imgIriMain = (ImageView) viewGroup.findViewById(R.id.imgIriBg);
                        DataTransform.setImageViewDrawable(context, imgIriMain, R.drawable.iri_app_camera);
                        FrameLayout layout = (FrameLayout) viewGroup.findViewById(R.id.layout_thermal);
                        // The frame is the slot where displaySensorDataPage later places the
                        // shared IRI view.
                        framelayouArray[position-1] = layout;
                        imgIriStart = (ImageButton) viewGroup.findViewById(R.id.imgIriStart);
                        DataTransform.setImageButtonDrawable(context, imgIriStart, R.drawable.iri_start_button);
                        // The start button disables itself so a run cannot be started twice;
                        // displaySensorDataPage enables it again when the device's count reaches
                        // zero.
                        imgIriStart.setOnClickListener(new Button.OnClickListener(){
                            @Override
                            public void onClick(View v)
                            {
                                v.setEnabled(false);
                                device_start[position - 1] = true;
                                tv_device_sensor_data.get(position - 1).setText("Start!");
                                if(MorSensorParameter.iriTemperatureVersion)
                                {
                                    ((TextView)tv_List_IRI[position-1].get(2)).setVisibility(View.VISIBLE);
                                    ((TextView)tv_List_IRI[position-1].get(2)).setText("0%");
                                }
                                WiFiControlActivity.sendWIFICommand(position - 1, 0, MorSensorParameter.searchSensor(MorSensorParameter.sensorList.get(position-1)));
                            }
                        });
                        if (MorSensorParameter.iriTemperatureVersion)
                        {
                            List<TextView> list_iri = new ArrayList<TextView>();
                            TextView tvMax = (TextView)viewGroup.findViewById(R.id.tv_max);
                            TextView tvMin = (TextView)viewGroup.findViewById(R.id.tv_min);
                            TextView tvProgress = (TextView)viewGroup.findViewById(R.id.tvProgress);
                            list_iri.add(tvMax);
                            list_iri.add(tvMin);
                            list_iri.add(tvProgress);
                            tv_List_IRI[position-1] = list_iri;
                        }
                        break;
                    case 8:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_spectrometer_view_3, viewContainer, false);

                        List<TextView> list_spectrometer = new ArrayList<TextView>();
                        // The spectrometer page reuses the alcohol layout's view IDs; index 0 gets
                        // the text and index 1 is stored but not written.
                        TextView tvC = (TextView)viewGroup.findViewById(R.id.tv_alco_wifi);
                        TextView tvCinfor = (TextView)viewGroup.findViewById(R.id.tv_alco_wifi_imfor);
                        list_spectrometer.add(tvC);
                        list_spectrometer.add(tvCinfor);
                        tv_List_Spectrometer[position-1] = list_spectrometer;
                        break;
                    case -118:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_hcho_view_3, viewContainer, false);

                        ImageView imghchoMain = (ImageView) viewGroup.findViewById(tw.org.lormevex.morsensor_3.R.id.imgMain);
                        DataTransform.setImageViewDrawable(context, imghchoMain, R.drawable.hcho_app_main);
                        ImageView imghcholevel = (ImageView) viewGroup.findViewById(R.id.im_level);
                        // The level image starts at level01 and is replaced by the hcho bands once
                        // a number arrives.
                        DataTransform.setImageViewDrawable(context, imghcholevel, R.drawable.hcho_app_level01);

                        List<ImageView> list_hcho_img = new ArrayList<ImageView>();
                        list_hcho_img.add((ImageView)viewGroup.findViewById(R.id.im_level));
                        img_List_HCHO[position-1] = list_hcho_img;

                        List<TextView> list_hcho = new ArrayList<TextView>();
                        TextView tvhcho = (TextView)viewGroup.findViewById(R.id.tv_hcho_wifi);
                        list_hcho.add(tvhcho);
                        tv_List_HCHO[position-1] = list_hcho;
                        break;
                    case -116:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_pm25_view_3, viewContainer, false);
                        ImageView imgpm25Main = (ImageView) viewGroup.findViewById(tw.org.lormevex.morsensor_3.R.id.imgMain);
                        DataTransform.setImageViewDrawable(context, imgpm25Main, R.drawable.pm2_5_main);
                        ImageView imgpm25level = (ImageView) viewGroup.findViewById(R.id.im_level);
                        // The level and status images start with fixed images until the first
                        // reading picks a band.
                        DataTransform.setImageViewDrawable(context, imgpm25level, R.drawable.pm2_5_level01);
                        ImageView imgpm25status = (ImageView) viewGroup.findViewById(R.id.im_status);
                        DataTransform.setImageViewDrawable(context, imgpm25status, R.drawable.pm2_5_ordinary);

                        List<ImageView> list_pm25_img = new ArrayList<ImageView>();
                        list_pm25_img.add((ImageView)viewGroup.findViewById(R.id.im_level));
                        list_pm25_img.add((ImageView)viewGroup.findViewById(R.id.im_status));
                        // Index 0 is the level image and index 1 the status image, as the pm25
                        // bands expect.
                        img_List_PM25[position-1] = list_pm25_img;

                        List<TextView> list_pm25 = new ArrayList<TextView>();
                        TextView tvpm25 = (TextView)viewGroup.findViewById(R.id.tv_pm25_wifi);
                        list_pm25.add(tvpm25);
                        tv_List_PM25[position-1] = list_pm25;
                        break;
                    case -92:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_mic_view_3_wifi, viewContainer, false);
                        ImageView imgMicMain = (ImageView) viewGroup.findViewById(tw.org.lormevex.morsensor_3.R.id.imgMain);
                        DataTransform.setImageViewDrawable(context, imgMicMain, R.drawable.wifi_mic_main);
                        List<TextView> list_mic = new ArrayList<TextView>();
                        TextView tvMic = (TextView)viewGroup.findViewById(R.id.tv_mic_wifi);
                        list_mic.add(tvMic);
                        tv_List_MIC[position-1] = list_mic;
                        break;
                    // Code 80 shows a GL scene: 8 bits for each of red, green, blue and alpha, a
                    // 16-bit depth buffer, no stencil, a translucent surface placed on top of the
                    // window.
                    case 80:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_rotation_wifi, viewContainer, false);

                        tv_List_GLView.add((GLSurfaceView)viewGroup.findViewById(R.id.GLView));
                        tv_List_GLView.get(tv_List_GLView.size()-1).setEGLConfigChooser(8 , 8, 8, 8, 16, 0);
                        tv_List_GLView.get(tv_List_GLView.size()-1).setRenderer(new MyGLRenderer(context));
                        tv_List_GLView.get(tv_List_GLView.size()-1).getHolder().setFormat(PixelFormat.TRANSLUCENT);
                        tv_List_GLView.get(tv_List_GLView.size()-1).setZOrderOnTop(true);
                        final ImageButton imageButton = (ImageButton) viewGroup.findViewById(R.id.btn_init);
                        // Toggles MyGLRenderer.init and swaps the button image to match; only the
                        // switch to true also sets DataTransform.initStatus.
                        imageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(!MyGLRenderer.init)
                                {
                                    DataTransform.initStatus = true;
                                    MyGLRenderer.init = true;
                                    DataTransform.setImageButtonDrawable(mMainTabActivity, imageButton, R.drawable.bosch_app_clean);
                                }
                                else
                                {
                                    MyGLRenderer.init = false;
                                    DataTransform.setImageButtonDrawable(mMainTabActivity, imageButton, R.drawable.bosch_app_initialization);
                                }
                            }
                        });
                        break;
                    // Codes -88 and -18 both show the same fixed image page with no data views.
                    case -88:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_wifi_develop, viewContainer, false);
                        ImageView wifiDevelopMain = (ImageView) viewGroup.findViewById(R.id.imgbg);
                        DataTransform.setImageViewDrawable(context, wifiDevelopMain, R.drawable.wifi_develop);
                        break;
                    case -18:
                        viewGroup = getLayoutInflater().inflate(R.layout.activity_wifi_develop, viewContainer, false);
                        ImageView wifiDevelopMain2 = (ImageView) viewGroup.findViewById(R.id.imgbg);
                        DataTransform.setImageViewDrawable(context, wifiDevelopMain2, R.drawable.wifi_develop);
                        break;
                }
            // A code with no matching case leaves viewGroup null, and that null is what gets
            // stored for this position.
            views.add(viewGroup);
            return tabName.get(position);
        }
        @Override
        public float getPageWidth(int position)
        {
            Log.d(TAG, "getPageWidth position:"+position);
            return super.getPageWidth(position);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Log.e(TAG, "instantiateItem position:"+position+" id:"+container.getId());
            // Pads the container with placeholders until it holds one child per stored view, then
            // swaps the requested slot for the real page. With three views and an empty container,
            // i runs from -1 to 1 and adds three placeholders; position 1 then replaces the second
            // one.
            for(int i = container.getChildCount()-1 ; i<views.size()-1 ; i++)
            {
                // A placeholder of its own for each slot: a view can have only one parent.
                container.addView(getLayoutInflater().inflate(R.layout.my_pager_items, container,false));
            }
            container.removeViewAt(position);
            container.addView(views.get(position),position);
            // Returns the placed view, which isViewFromObject then compares by identity.
            return container.getChildAt(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            Log.e(TAG, "destroyItem position:"+position);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main_tab);
        setActivityPosition(3);
        Log.e(TAG, "-- onCreate MainTabActivity --");
        context = MainTabActivity.this;
        mMainTabActivity = MainTabActivity.this;
        // One page per connected device plus the Main page.
        pageCount = WiFiControlActivity.list_connect_mac.size() + 1;
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.mRelativeLayout);
        DataTransform.setRelativeLayout(mMainTabActivity, layout, R.drawable.wifi_bg);

        mTabs = (TabLayout) findViewById(R.id.pager_tabs);
        mTabs.setTabMode(TabLayout.MODE_SCROLLABLE);   //當Tab太多超出現有空間時，會有捲軸
        // tabName and views are created before the adapter is attached, because attaching it
        // triggers getPageTitle, which writes to both.
        tabName = new ArrayList<String>();
        views = new ArrayList<View>();
        tabName.add("Main");
        Log.d(TAG, "list_connect_mac.size:"+WiFiControlActivity.list_connect_mac.size());
        // Each device tab is titled with the last eight characters of its list_connect_mac entry.
        for(int i =0; i<WiFiControlActivity.list_connect_mac.size(); i++)
        {
            addTabView(WiFiControlActivity.list_connect_mac.get(i).substring(WiFiControlActivity.list_connect_mac.get(i).length()-8));
        }
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        MyPagerAdapter myPagerAdapter = new MyPagerAdapter();
        mViewPager.setAdapter(myPagerAdapter);
        // Linking the tabs to the pager builds every page through getPageTitle, so all per-device
        // view lists exist once this returns.
        mTabs.setupWithViewPager(mViewPager);
        // Created after the pages because only later -56 data puts it into a frame.
        iriViews = new IRIView(mMainTabActivity);
        // Runs on the main thread, where it was created, and rebuilds the shared clock strings
        // that the -128 and -64 pages display.
        handler_Times = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                switch (msg.what)
                {
                    case 0:
                        Date date_time =new Date();
                        mCalendar.setTime(date_time);
                        // A 12-hour clock: at 14:05:09, hh:mm:ss gives "02:05:09", the hour makes
                        // time "PM" and the first five characters give "02:05".
                        time2 = DateFormat.format("hh:mm:ss",date_time.getTime()).toString();
                        if(mCalendar.get(Calendar.HOUR_OF_DAY) < 12)
                        {
                            time = "AM";
                            time2 =time2.substring(0,5);
                        }
                        else
                        {
                            time = "PM";
                            time2 =time2.substring(0,5);
                        }

                        // Weekday and month names are built in English here, and date becomes the
                        // month name, a space and the day of the month.
                        switch (mCalendar.get(Calendar.DAY_OF_WEEK))
                        {
                            case Calendar.SUNDAY:
                                week = "SUNDAY";
                                break;
                            case Calendar.MONDAY:
                                week = "MONDAY";
                                break;
                            case Calendar.TUESDAY:
                                week = "TUESDAY";
                                break;
                            case Calendar.WEDNESDAY:
                                week = "WEDNESDAY";
                                break;
                            case Calendar.THURSDAY:
                                week = "THURSDAY";
                                break;
                            case Calendar.FRIDAY:
                                week = "FRIDAY";
                                break;
                            case Calendar.SATURDAY:
                                week = "SATURDAY";
                                break;
                        }
                        switch (mCalendar.get(Calendar.MONTH))
                        {
                            case Calendar.JANUARY:
                                date = "January "+mCalendar.get(Calendar.DATE);
                                break;
                            case Calendar.FEBRUARY:
                                date = "February "+mCalendar.get(Calendar.DATE);
                                break;
                            case Calendar.MARCH:
                                date = "March "+mCalendar.get(Calendar.DATE);
                                break;
                            case Calendar.APRIL:
                                date = "April "+mCalendar.get(Calendar.DATE);
                                break;
                            case Calendar.MAY:
                                date = "May "+mCalendar.get(Calendar.DATE);
                                break;
                            case Calendar.JUNE:
                                date = "June "+mCalendar.get(Calendar.DATE);
                                break;
                            case Calendar.JULY:
                                date = "July "+mCalendar.get(Calendar.DATE);
                                break;
                            case Calendar.AUGUST:
                                date = "August "+mCalendar.get(Calendar.DATE);
                                break;
                            case Calendar.SEPTEMBER:
                                date = "September "+mCalendar.get(Calendar.DATE);
                                break;
                            case Calendar.OCTOBER:
                                date = "October "+mCalendar.get(Calendar.DATE);
                                break;
                            case Calendar.NOVEMBER:
                                date = "November "+mCalendar.get(Calendar.DATE);
                                break;
                            case Calendar.DECEMBER:
                                date = "December "+mCalendar.get(Calendar.DATE);
                                break;
                        }
                        break;
                }
            }
        };
        // mCalendar must be set before the timer starts, because the first tick has no delay and
        // its handler reads mCalendar. Each tick sets it to the current time.
        mCalendar = new GregorianCalendar();
        // The timer thread only posts a message, so the clock strings change on the main thread.
        task_Times = new TimerTask()
        {
            public void run()
            {
                Message message = new Message();
                message.what = 0;
                handler_Times.sendMessage(message);
            }
        };
        // First tick at once, then every 1000 ms.
        timer.schedule(task_Times, 0, 1000);
        // The first temperature-offset step runs two minutes (120000 ms) after creation.
        mHandler.postDelayed(runable_thu_wifi_check_tempture, 1000*60*2);
    }
    /**
     * Counts offset steps; it is static, so it is shared by every instance.
     */
    private static int checkTemptureCount = 0;
    /**
     * Every two minutes, adds 0.5 to the offset of each device flagged in
     * MorSensorParameter.sensorTempture, and stops after 12 runs, so a device flagged every time
     * ends 6.0 higher after 24 minutes.
     */
    final static Runnable runable_thu_wifi_check_tempture = new Runnable() {
        @Override
        public void run()
        {
            // Loops over sensorTempture's length, so that array must not be longer than
            // temptureCalibration.
            for (int i=0;i<MorSensorParameter.sensorTempture.length;i++)
            {
                if (MorSensorParameter.sensorTempture[i])
                {
                    temptureCalibration[i] += 0.5;
                    Log.e(TAG, "runable_thu_wifi_check_tempture["+i+"]:"+MorSensorParameter.sensorTempture[i]+" temptureCalibration:"+temptureCalibration[i]+" checkTemptureCount:"+checkTemptureCount);
                }
            }
            checkTemptureCount ++;
            if (checkTemptureCount<12)
            {
                mHandler.postDelayed(this, 1000*60*2);
            }
        }
    };
    @Override
    protected void onDestroy()
    {
        // Resets the shared static state so a new instance starts without views from this one; the
        // timer and the offset runnable are stopped here too.
        super.onDestroy();
        Log.e(TAG, "MainTabActivity onDestroy");
        // With this null, closeActivity does nothing.
        mMainTabActivity = null;
        views.clear();
        views = null;
        tabName.clear();
        tabName = null;
        mViewPager.removeAllViews();
        mViewPager = null;
        mTabs.removeAllViews();
        mTabs = null;
        iriViews = null;
        timer.cancel();
        // Clearing the start flags lets the start buttons of a new instance send again.
        Arrays.fill(device_start,false);
        tv_device_sensor_data.clear();
        tv_device_power_data.clear();
        objectList.clear();
        Arrays.fill(tv_List_spo2, null);
        tv_List_GLView.clear();
        Arrays.fill(tv_List_THU, null);
        Arrays.fill(framelayouArray, null);
        linear_main.removeAllViews();
        imgSpo2Start = null;
        imgIriStart = null;
        // Stops any pending offset step queued on the static handler.
        mHandler.removeCallbacks(runable_thu_wifi_check_tempture);
        setContentView(R.layout.activity_null);
    }
    /**
     * Builds one Main-page row per device, in device order. Each row shows the last eight
     * characters of the address, a battery text, a data text, a start button and a battery button.
     * Both buttons share clickHandler.
     */
    public void addListView()
    {
        Log.d(TAG, "addListView:");
        linear_main.removeAllViews();
        // i starts at 1 because page 0 is the Main list; device index i - 1 is used for every
        // lookup.
        for (int i=1;i<pageCount;i++)
        {
            Log.e(TAG, "MAC:"+WiFiControlActivity.list_connect_mac.get(i-1)+" sensor:"+MorSensorParameter.searchSensorName(MorSensorParameter.sensorList.get(i-1)));
            HashMap<String, TextView> item1 = new HashMap<String, TextView>();
            View v = LayoutInflater.from(this).inflate(R.layout.tab_host, null);
            LinearLayout layoutDevice = (LinearLayout) v.findViewById(R.id.layout_device);
            TextView tv_address = (TextView) layoutDevice.findViewById(R.id.tv_device_address);
            tv_address.setText("" + WiFiControlActivity.list_connect_mac.get(i - 1).substring(WiFiControlActivity.list_connect_mac.get(i - 1).length() - 8));
            TextView tv_power = (TextView) layoutDevice.findViewById(R.id.tv_device_power);
            // Shows a fixed two-line text until the first battery message arrives.
            tv_power.setText("\u96fb\u6c60\u96fb\u91cf\n\u5145\u96fb\u72c0\u614b");
            TextView tv_sensor = (TextView) layoutDevice.findViewById(R.id.tv_device_data);
            tv_sensor.setText("data");
            Button btn_sensor_start = (Button) layoutDevice.findViewById(R.id.btn_sensor1);
            btn_sensor_start.setText(MorSensorParameter.searchSensorName(MorSensorParameter.sensorList.get(i - 1)));
            btn_sensor_start.setOnClickListener(clickHandler);
            // The new ID replaces the layout ID, so clickHandler reads the device index straight
            // from the button: device 2 gets 2.
            btn_sensor_start.setId(i - 1);
            Button btn_power = (Button) layoutDevice.findViewById(R.id.btn_sensor2);
            btn_power.setText("0xAA\nBattery");
            btn_power.setOnClickListener(clickHandler);
            // Battery buttons are offset by ten: device 2 gets 12, and clickHandler recovers 2
            // with % 10.
            btn_power.setId(i - 1 + 10);
            // Sets DataTransform's per-device flags for the -94, -122 and -56 codes.
            if(MorSensorParameter.searchSensor(MorSensorParameter.sensorList.get(i - 1)) == -94)
            {
                DataTransform.checkAlcohol[i - 1] = true;
            }
            else if(MorSensorParameter.searchSensor(MorSensorParameter.sensorList.get(i - 1)) == -122)
            {
                DataTransform.checkCO2[i - 1] = true;
            }
            else if(MorSensorParameter.searchSensor(MorSensorParameter.sensorList.get(i - 1)) == -56)
            {
                DataTransform.checkIRI[i - 1] = true;
            }
            // Adding in loop order keeps the list index equal to the device index that the handler
            // passes in arg1.
            tv_device_power_data.add(tv_power);
            tv_device_sensor_data.add(tv_sensor);
            item1.put(WiFiControlActivity.list_connect_mac.get(i - 1), tv_address);
            // Keyed by the second element of the device's sensorList entry, mapped to its start
            // button.
            item1.put("" + MorSensorParameter.sensorList.get(i - 1)[1], btn_sensor_start);
            objectList.add(item1);
            linear_main.addView(v);
        }
    }
}
