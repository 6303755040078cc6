/*
 * Shows live microphone levels. onCreate binds the views to static fields, starts a once-a-second
 * battery loop and adds a MicView chart. Each call to DisplayMicData then prints the current,
 * maximum and average decibels and picks a background by hour of day and an animated face by
 * comparing the current level with that period's two thresholds. DisplayMicData uses the static
 * views, so onCreate must have run first. The face is a GIF asset shown in a WebView through a
 * small HTML page, reloaded only when the chosen file changes.
 */
package tw.org.lormevex.morsensor_3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.view.DisplayScreen;
import tw.org.lormevex.view.MicView;

/**
 * The <code>MicViewActivity_3</code> class is mic display activity.
 */
public class MicViewActivity_3 extends ActivityForExtend {
	
	private static final String TAG = "MicViewActivity_3";
	/**
	 * Set to the current time at each reading, so the hour checks below follow the clock.
	 */
	static Calendar mCalendar = new GregorianCalendar();
	static double currentDb;
	static double storedDb;
	
	/**
	 * Latest reading from DataTransform.getData: current, maximum and average decibels in slots 0,
	 * 1 and 2.
	 */
	static float[] data = new float[3];
	FrameLayout Frame_power;	
	LinearLayout layout;
	public static Activity mMicViewActivity_3;
	public static TextView tv_bettery, tv_dB, tv_db_Max, tv_dB_Avg;	
	public static ImageView img_bettery, img_Charging;
	static WebView wbv_mic_status;
	static	RelativeLayout layout_bg;
	final static String htnlString0 = "<!DOCTYPE html>" +
			"<html>" +
			"<body style = \"text-align:center\">" +
			"<img src=\"file:///android_asset/";
	/**
	 * File name of the last face chosen. It is static, so a new activity starts with that face.
	 */
	static String htnlString1 = "mic_action_play.gif";
	final static String htnlString2 = "\" alt=\"pageNo\" width=\"100%\">" +
			"</body>" +
			"</html>";
	/**
	 * Holds the previous file name so a change can be detected.
	 */
	static String htnlString_Temp = "";
	Handler mHandler = new Handler();
    /**
     * Same battery display as the other views: 60 % with DisplayScreen.time 1 gives a bar width of
     * 57. It repeats every 1000 ms until onDestroy removes it.
     */
    final Runnable MicDisplayBettery  = new Runnable() {
        @Override
        public void run() {
        		if (DataTransform.PowerChargingStatus == true) {
        			img_Charging.setVisibility(View.VISIBLE);
        		} else {
        			img_Charging.setVisibility(View.INVISIBLE);
        		}
        		tv_bettery.setText((int)DataTransform.PowerPercentage + " %");
        		ViewGroup.LayoutParams params = img_bettery.getLayoutParams();
	        	params.width = (int)(DataTransform.PowerPercentage * 0.95 / DisplayScreen.time);
	            img_bettery.setLayoutParams(params);
            mHandler.postDelayed(this, 1000);
        }
    };
    
    
	/**
	 * Lets other classes close this view; does nothing if no instance was created.
	 */
	public static void closeActivity() {
		Log.e(TAG, "mMicViewActivity_3.finish()");
		if (mMicViewActivity_3 != null)
			mMicViewActivity_3.finish();
    }
	/**
	 * The hour for the first time.
	 */
    private final static int TIMES_1 = 6;

    
    /**
     * The hour for the second time.
     */
    private final static int TIMES_2 = 17;
    
    
    /**
     * The hour for the third time.
     */
    private final static int TIMES_3 = 21;
    
    
    /**
     * Below this decibel value the "Sleep" state is shown in the daytime.
     */
    private final static int TIMES_MORNING_1 = 55;
    
    
    /**
     * Above this decibel value the "Angry" state is shown in the daytime.
     */
    private final static int TIMES_MORNING_2 = 80;
    
    
    /**
     * Below this decibel value the "Sleep" state is shown in the evening.
     */
    private final static int TIMES_EVENING_1 = 50;
    
    
    /**
     * Above this decibel value the "Angry" state is shown in the evening.
     */
    private final static int TIMES_EVENING_2 = 75;
    
    
    /**
     * Below this decibel value the "Sleep" state is shown at night.
     */
    private final static int TIMES_NIGHT_1 = 45;
    
    
    /**
     * Above this decibel value the "Angry" state is shown at night.
     */
    private final static int TIMES_NIGHT_2 = 70;
    
    
	public static void DisplayMicData() {
		// No update is made while DataTransform.recycleStatus is set.
		if (DataTransform.recycleStatus == true) {
			return;
		}
		data = DataTransform.getData();
		// Refreshing the calendar on each call makes the hour checks use the time of this reading.
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		currentDb = data[0];
		tv_dB.setText("" + (int) data[0]);
		tv_db_Max.setText("" + (int) data[1]);
		tv_dB_Avg.setText("" + (int) data[2]);
		htnlString_Temp = htnlString1;
		// mic here display face gif
		if (mCalendar.get(Calendar.HOUR_OF_DAY) >= TIMES_1 && //6 ~ 16
				mCalendar.get(Calendar.HOUR_OF_DAY) < TIMES_2) {
			DataTransform.setRelativeLayout(mMicViewActivity_3, layout_bg, R.drawable.mic_scene_day);
			if (data[0] < TIMES_MORNING_1)
				htnlString1 = "mic_action_sleep.gif";
			else if (data[0] > TIMES_MORNING_2)
				htnlString1 = "mic_action_angry.gif";
			else
				htnlString1 = "mic_action_play.gif"; 
		} else if (mCalendar.get(Calendar.HOUR_OF_DAY) >= TIMES_2 && //17 ~ 20
				mCalendar.get(Calendar.HOUR_OF_DAY) < TIMES_3){
			DataTransform.setRelativeLayout(mMicViewActivity_3, layout_bg, R.drawable.mic_scene_dusk);
			if (data[0] < TIMES_EVENING_1)
				htnlString1 = "mic_action_sleep.gif";
			else if (data[0] > TIMES_EVENING_2)
				htnlString1 = "mic_action_angry.gif";
			else
				htnlString1 = "mic_action_play.gif"; 
		} else if (mCalendar.get(Calendar.HOUR_OF_DAY) >= TIMES_3 || //21 ~ 23
				mCalendar.get(Calendar.HOUR_OF_DAY) < TIMES_1) { //0 ~ 5
			DataTransform.setRelativeLayout(mMicViewActivity_3, layout_bg, R.drawable.mic_scene_night);
			if (data[0] < TIMES_NIGHT_1)
				htnlString1 = "mic_action_sleep.gif";
			else if (data[0] > TIMES_NIGHT_2)
				htnlString1 = "mic_action_angry.gif";
			else
				htnlString1 = "mic_action_play.gif"; 
		}
		// In this class both fields hold only the string literals above, so comparing references
		// tells whether a different face was picked. An unchanged face keeps its running animation
		// without a reload.
		if (htnlString1 != htnlString_Temp) {
			Log.e("",  "htnlString1 != htnlString_Temp:" + (htnlString1 != htnlString_Temp));
			wbv_mic_status.loadDataWithBaseURL(null, htnlString0 + 
					htnlString1 + htnlString2, "text/html", "utf-8", null);
		}
	}


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Requested before setContentView, as window features must be.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_mic_view_3);
		setActivityPosition(15);
		mMicViewActivity_3 = this;
        
        Frame_power = (FrameLayout) findViewById(R.id.Frame_power);
        // The battery area is shown only when BLEControlActivity.power is set.
        if (BLEControlActivity.power == true)	
        {
        	Frame_power.setVisibility(View.VISIBLE);
        	
        }
		else
        	Frame_power.setVisibility(View.GONE);
		layout_bg = (RelativeLayout) findViewById(R.id.layout_bg);
		// Starts with the day scene; DisplayMicData switches it by hour.
		DataTransform.setRelativeLayout(mMicViewActivity_3, layout_bg, R.drawable.mic_scene_day);
	
		tv_bettery = (TextView)findViewById(R.id.tv_bettery);
		tv_dB = (TextView)findViewById(R.id.tv_dB);
		tv_db_Max= (TextView)findViewById(R.id.tv_db_Max);
		tv_dB_Avg = (TextView)findViewById(R.id.tv_dB_Avg);
		img_bettery = (ImageView)findViewById(R.id.img_bettery);
		img_Charging = (ImageView)findViewById(R.id.img_Charging);
		
		wbv_mic_status = (WebView)findViewById(R.id.wbv_mic_status);
		// Transparent so the scene behind shows around the GIF.
		wbv_mic_status.setBackgroundColor(Color.TRANSPARENT);
		wbv_mic_status.loadDataWithBaseURL(null, htnlString0 + 
		htnlString1 + htnlString2, "text/html", "utf-8", null);
		
		// Returning true consumes every touch except ACTION_BUTTON_RELEASE, so the WebView does
		// not scroll or zoom the page.
		wbv_mic_status.setOnTouchListener(new View.OnTouchListener() {

		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		      return (event.getAction() != MotionEvent.ACTION_BUTTON_RELEASE);
		    }
		   });
		mHandler.post(MicDisplayBettery);		
		
		layout = (LinearLayout) this.findViewById(R.id.chart);
		// FILL_PARENT has the same value as MATCH_PARENT, so the chart fills the layout.
		layout.addView(new MicView(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "mMicViewActivity_3 onDestroy()");
		setContentView(R.layout.activity_null);
		// Without this the loop would keep reposting itself every second after the activity is
		// gone.
		mHandler.removeCallbacks(MicDisplayBettery);
	}

}
