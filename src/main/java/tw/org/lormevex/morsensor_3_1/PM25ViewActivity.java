/*
 * Shows a PM2.5 reading and a battery indicator on a full-screen screen that keeps the display on.
 * onCreate stores the activity and its views in static fields, so the static method
 * DisplayPM25Data can be called from elsewhere to pull the latest value from DataTransform and
 * redraw the number and the two level images. A Runnable posted on a shared static Handler
 * refreshes the battery percentage, charging icon and bar width once a second until onDestroy
 * removes it. DisplayPM25Data therefore works only after onCreate has filled the static views.
 */
package tw.org.lormevex.morsensor_3_1;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.view.DisplayScreen;

public class PM25ViewActivity extends ActivityForExtend{
	RelativeLayout mRelativeLayout;
	LinearLayout linear_main;
	static TextView tv_PM25;
	static ImageView im_level;
	static ImageView im_status;

	static Handler mHandler = new Handler();
	static float[] data = new float[1];
	public static Activity mPM25ViewActivity;
	
	static ImageView img_bettery;
	static ImageView img_Charging;
	static TextView tv_bettery;
	
	public static void DisplayPM25Data(){
		data = DataTransform.getData();
		if(data[0] <0 && data[0]<0){
			data[0] = 0;
		}
		// Negative readings are shown as 0, and the shown number is truncated, not rounded, while
		// the band tests below use the float: 35.9 shows as "35" yet fails the < 35.4 test and
		// lands in the third band.
		tv_PM25.setText((int)data[0]+"");

		// Bands are tested from the lowest upward, so the first bound above the value wins: 40.0
		// fails < 15.4 and < 35.4 and matches < 54.4 (level03). A reading of 500 or more matches
		// no branch, so both images keep whatever was shown before.
		if(data[0] < 15.4){
			DataTransform.setImageViewDrawable(mPM25ViewActivity,im_level,R.drawable.pm2_5_level01);
			DataTransform.setImageViewDrawable(mPM25ViewActivity,im_status,R.drawable.pm2_5_good);
		}else if(data[0] < 35.4){
			DataTransform.setImageViewDrawable(mPM25ViewActivity,im_level,R.drawable.pm2_5_level02);
			DataTransform.setImageViewDrawable(mPM25ViewActivity,im_status,R.drawable.pm2_5_ordinary);
		}else if(data[0] < 54.4){
			DataTransform.setImageViewDrawable(mPM25ViewActivity,im_level,R.drawable.pm2_5_level03);
			DataTransform.setImageViewDrawable(mPM25ViewActivity,im_status,R.drawable.pm2_5_bad);
		}else if(data[0] < 150.4){
			DataTransform.setImageViewDrawable(mPM25ViewActivity,im_level,R.drawable.pm2_5_level04);
			DataTransform.setImageViewDrawable(mPM25ViewActivity,im_status,R.drawable.pm2_5_very_bad);
		}else if(data[0] < 250.4){
			DataTransform.setImageViewDrawable(mPM25ViewActivity,im_level,R.drawable.pm2_5_level05);
			DataTransform.setImageViewDrawable(mPM25ViewActivity,im_status,R.drawable.pm2_5_danger);
		}else if(data[0] < 500){
			DataTransform.setImageViewDrawable(mPM25ViewActivity,im_level,R.drawable.pm2_5_level06);
			DataTransform.setImageViewDrawable(mPM25ViewActivity,im_status,R.drawable.pm2_5_very_danger);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_pm25);
		setActivityPosition(26);
		
		// DisplayPM25Data and the battery Runnable read these static references, so they must be
		// set before either runs.
		mPM25ViewActivity = this;
		tv_PM25 = (TextView)findViewById(R.id.tv_pm25);
		im_level = (ImageView)findViewById(R.id.im_level);
		im_status = (ImageView)findViewById(R.id.im_status);
		
		mRelativeLayout = (RelativeLayout)findViewById(R.id.mRelativeLayout);
		linear_main = (LinearLayout)findViewById(R.id.linear_main);
		DataTransform.setRelativeLayout(mPM25ViewActivity,mRelativeLayout,R.drawable.pm2_5_bg);
		DataTransform.setLinearLayout(mPM25ViewActivity,linear_main,R.drawable.pm2_5_main);

		//Bettery
		img_bettery = (ImageView)findViewById(R.id.img_bettery);
		img_Charging = (ImageView)findViewById(R.id.img_Charging);
		tv_bettery = (TextView)findViewById(R.id.tv_bettery);
		// Without power reporting the battery frame is hidden, but the refresh loop posted below
		// still runs and updates the hidden views.
		if (BLEControlActivity.power == false) {
			findViewById(R.id.Frame_power).setVisibility(View.GONE);
		}
		mHandler.post(MeterDisplayBettery);
	}

	@Override
	protected void onDestroy() {
     	// Ends the once-a-second battery loop; the Handler is static and would otherwise keep
     	// reposting the Runnable after the activity is gone.
     	super.onDestroy();
     	mHandler.removeCallbacks(MeterDisplayBettery); 
	}
	
	
	final Runnable MeterDisplayBettery = new Runnable() {
        public void run() {
        	if (DataTransform.PowerChargingStatus) {
				img_Charging.setVisibility(View.VISIBLE);
			} else {
				img_Charging.setVisibility(View.INVISIBLE);  
			}
			tv_bettery.setText((int)(DataTransform.PowerPercentage)+" %");
			
			ViewGroup.LayoutParams layoutParams = img_bettery.getLayoutParams();
			// Bar width scales with the percentage and is truncated by the cast: PowerPercentage
			// 80 with DisplayScreen.time 2 gives 80*0.95/2 = 38 px.
			layoutParams.width = (int) (DataTransform.PowerPercentage*0.95/DisplayScreen.time);
			img_bettery.setLayoutParams(layoutParams);

        	// The Runnable reposts itself, so the refresh repeats every 1000 ms until onDestroy
        	// removes it.
        	mHandler.postDelayed(this, 1000);
        }        
    };
}
