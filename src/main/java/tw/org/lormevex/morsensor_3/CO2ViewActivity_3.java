/*
 * Displays live CO2 readings from a MorSensor as a truncated number and a seven-level bar image,
 * and shows battery level and charging state. onCreate stores the views and this activity in
 * static fields, so it must run before the static DisplayCO2Data is called. A handler loop
 * refreshes the battery display every second until onDestroy removes it. The status button
 * switches coStatus between on and off and sends the matching start or stop commands. While
 * coStatus is off, DisplayCO2Data also keeps sending stop commands.
 */
package tw.org.lormevex.morsensor_3;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.morsensor.SendMorSensorCommandsKt;
import tw.org.lormevex.view.DisplayScreen;

public class CO2ViewActivity_3 extends ActivityForExtend {

	private static final String TAG = "CO2ViewActivity_3";

	/**
	 * Static handle to the most recently created instance; onCreate sets it, and closeActivity and
	 * every drawable call use it.
	 */
	public static Activity mCO2ViewActivity_3;

	static TextView tv_CO2;
	static TextView tv_bettery;

	static ImageView img_bettery;
	static ImageView img_Charging;
	static ImageView img_main;
	static ImageView img_bar;

	/**
	 * Replaced by DataTransform.getData() on each display call; only index 0 is read.
	 */
	static float[] data = new float[1];
	static boolean coStatus;
	/**
	 * Starts at 0, so the first reading while off sends a stop, then the 5th, 10th and so on.
	 */
	static int receviceCount;
	FrameLayout Frame_power;
	ImageButton imgbtn_status;

	Handler mHandler = new Handler();

	final Runnable CO2DisplayBettery = new Runnable() {
		public void run() {
			if (DataTransform.PowerChargingStatus) {
				img_Charging.setVisibility(View.VISIBLE);
			} else {
				img_Charging.setVisibility(View.INVISIBLE);
			}
			tv_bettery.setText((int) DataTransform.PowerPercentage + " %");
			ViewGroup.LayoutParams params = img_bettery.getLayoutParams();
			// Bar width scales with charge, for example 80 % with DisplayScreen.time 1 gives
			// (int)(80 * 0.95 / 1) = 76.
			params.width = (int) (DataTransform.PowerPercentage * 0.95 / DisplayScreen.time);
			img_bettery.setLayoutParams(params);
			// The runnable reposts itself, so it keeps running every second until onDestroy
			// removes it.
			mHandler.postDelayed(this, 1000);

		}
	};
	public static void closeActivity() {
		Log.e(TAG, "mCO2ViewActivity_3.finish()");
		if (mCO2ViewActivity_3 != null) {
			mCO2ViewActivity_3.finish();
		}

	}

	public static void DisplayCO2Data() {
		// While measurement is off, incoming data is counted and sends a stop command whenever the
		// counter is a multiple of five.
		if(coStatus == false){
			if(receviceCount % 5 == 0){
				BLEControlActivity.SendMorSensorStop();
			}
			receviceCount++;
		}
		data = DataTransform.getData();
		// Multiplying by ten and casting to int truncates toward zero to one decimal, so 412.37
		// shows as 412.3 and -0.57 shows as -0.5.
		tv_CO2.setText("" + (double) ((int) (data[0] * 10)) / 10);
		// Bands are <350, <=450, <=700, <=1000, <=2500, <=5000 and >5000, so exactly 450 is still
		// level 2. A NaN reading matches no branch and leaves the bar image unchanged.
		if (data[0] < 350) {
			DataTransform.setImageViewDrawable(mCO2ViewActivity_3, img_bar,
					R.drawable.co2_level_1);
		} else if (data[0] <= 450) {
			DataTransform.setImageViewDrawable(mCO2ViewActivity_3, img_bar,
					R.drawable.co2_level_2);
		} else if (data[0] <= 700) {
			DataTransform.setImageViewDrawable(mCO2ViewActivity_3, img_bar,
					R.drawable.co2_level_3);
		} else if (data[0] <= 1000) {
			DataTransform.setImageViewDrawable(mCO2ViewActivity_3, img_bar,
					R.drawable.co2_level_4);
		} else if (data[0] <= 2500) {
			DataTransform.setImageViewDrawable(mCO2ViewActivity_3, img_bar,
					R.drawable.co2_level_5);
		} else if (data[0] <= 5000) {
			DataTransform.setImageViewDrawable(mCO2ViewActivity_3, img_bar,
					R.drawable.co2_level_6);
		} else if (data[0] > 5000) {
			DataTransform.setImageViewDrawable(mCO2ViewActivity_3, img_bar,
					R.drawable.co2_level_7);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_co2_view);

		setActivityPosition(20);
		// Must be set before the drawable calls below, which pass it as their activity.
		mCO2ViewActivity_3 = this;

		tv_CO2 = (TextView) findViewById(R.id.tv_CO2);
		tv_bettery = (TextView) findViewById(R.id.tv_bettery);
		img_bettery = (ImageView) findViewById(R.id.img_bettery);
		img_Charging = (ImageView) findViewById(R.id.img_Charging);
		img_main = (ImageView) findViewById(R.id.img_main);
		img_bar = (ImageView) findViewById(R.id.img_bar);
		imgbtn_status = (ImageButton) findViewById(R.id.imgbtn_status);
		
		Frame_power = (FrameLayout) findViewById(R.id.Frame_power);
		// Only hides or shows the battery frame; the refresh loop still updates its views either
		// way.
		if(BLEControlActivity.power){
			Frame_power.setVisibility(View.VISIBLE);
		}else{
			Frame_power.setVisibility(View.GONE);
		}
		
		DataTransform.setImageViewDrawable(mCO2ViewActivity_3, img_bar,
				R.drawable.co2_level_1);
		DataTransform.setImageViewDrawable(mCO2ViewActivity_3, img_main,
				R.drawable.co2_main_image);
		
		imgbtn_status.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (coStatus) { // on, so send stop
					Log.d(TAG, "imgbtn_status:" + coStatus);
					DataTransform.setImageButtonDrawable(mCO2ViewActivity_3,
							imgbtn_status, R.drawable.co2_start_button_1);

					coStatus = false;
					// Stop is sent three times in a row, and later readings keep triggering stops
					// through DisplayCO2Data while coStatus is false.
					for(int i=0; i < 3; i++){
						BLEControlActivity.SendMorSensorStop();
					}

				} else { // stop, so send on
					Log.d(TAG, "imgbtn_status:" + coStatus);
					// Resets DataTransform's CO2 counter before a new measurement starts.
					DataTransform.co2Count = 0;
					DataTransform.setImageButtonDrawable(mCO2ViewActivity_3,
							imgbtn_status, R.drawable.co2_start_button_2);

					coStatus = true;
					BLEControlActivity.SendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_BLE_SENSOR_DATA);
				}
			}
		});
		
		
		mHandler.post(CO2DisplayBettery);
		// Sets the same image that the off branch of the click listener uses.
		DataTransform.setImageButtonDrawable(mCO2ViewActivity_3,
				imgbtn_status, R.drawable.co2_start_button_1);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_pirview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "--- ON DESTROY ---");
		// Without this the self-reposting runnable would keep touching this activity's views after
		// it is destroyed.
		mHandler.removeCallbacks(CO2DisplayBettery);

	}
}
