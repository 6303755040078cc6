/*
 * Shows a sensor reading on a gauge view with a red warning, a looping alarm and a countdown, plus
 * a battery indicator that refreshes every second. After the button is pressed, the
 * AlcoholDisplayData runnable polls every 200 ms. receiveData takes the newest sample from the
 * shared DataFormat array under its lock, averages the last five samples and scales the result by
 * 100. setValueAndDisplay then feeds the meter, holds the peak and drives the alarm. Both
 * runnables share mHandler and are removed in onDestroy, and the sensor type is fixed in onCreate
 * by checkSensorType.
 */
package tw.org.lormevex.morsensor_2_1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

import tw.org.lormevex.dataManage.DataFormat;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.view.AlcoholView;
import tw.org.lormevex.view.DisplayScreen;

public class AlcoholViewActivity_2_1 extends ActivityForExtend {
	
    /**
     * When true, receiveData draws random readings instead of reading the shared data array, and
     * MyCount ticks display even with no timer set.
     */
    private static boolean isSimulation;
	private static final String TAG = "AlcoholViewActivity_2_1";
	public static String mDeviceAddress = "123";		
	
	private static final int SENSOR_NONE = 0;
	private static final int SENSOR_DUST = 1;
	private static final int SENSOR_UV   = 2;
	private static final int SENSOR_ELCOH= 3;
	/**
	 * Also indexes textSize, so it must stay within 0..3.
	 */
	private static int sensorType = SENSOR_ELCOH;
	/**
	 * Last created instance, kept so the static closeActivity can finish it from elsewhere.
	 */
	public static Activity mAlcoholViewActivity_2_1 = null;	
    
	public static int getSensorType() {
		return sensorType;
	}
	
	/**
	 * cmd is set to 1 inside the lock, so the switch returns SENSOR_ELCOH; codes 2 and 3 would
	 * select UV and dust, and anything else gives SENSOR_NONE.
	 */
	private static int checkSensorType() {
		float cmd = 0;
	    synchronized(DataFormat.synLockXYZDataArray) {
			try {
			     cmd=1;
			      Log.d("data=",String.valueOf(cmd));
                       } catch (NumberFormatException e) {
                  e.printStackTrace();
               }
		}
	    // In simulation the result is always the alcohol sensor
	    if(isSimulation) cmd = 1;
	    
	    switch ((int) cmd) {
	    	case 1:
	    		return SENSOR_ELCOH;
	    	case 2:
	    		return SENSOR_UV;
	    	case 3:
	    		return SENSOR_DUST;
	    	default:
	    		return SENSOR_NONE;
	    }
	}
	
	AlcoholView meter;
	TextView commentTextView;
	ImageView imgGauge;
	
	Context context = this;
	ImageView img_bettery;
	private final String comment_sensor_none = "無感測器資訊，請連接相關藍芽裝置";
	private final String button_sensor_none  = "無感測器";
	
	/**
	 * Paired by index: elhocMap holds reading breakpoints and elhocRange the values they map to in
	 * evaluateData, so both arrays need the same length.
	 */
	private final float[] elhocRange = {          0,          0,     25f,     75f,    125f,    175f,    250f };
	private final float[] elhocMap   = {        0f,       0.5f,    1.90f,    2.80f,    3.30f,    3.60f,    4.30f };
	private final float[] uvRange    = {          0,       3.0f,     6.0f,     8.0f,    11.0f,    13.0f           };
	private final float[] uvMap      = {        0f,       0.54f,    0.58f,    0.60f,   0.68f,    0.76f           };
	/**
	 * Indexed by sensor type constant, e.g. SENSOR_ELCOH (3) selects 25.
	 */
	private final float[] textSize   = {       30f,        30f,      23f,      25f                               };
	private MediaPlayer mp;
	ImageView img_Charging;
	TextView tv_bettery;
	Handler mHandler = new Handler();
	/**
	 * Reposts itself every second until onDestroy removes it; at 80 % charge the bar width is 80 ×
	 * 0.95 / DisplayScreen.time pixels.
	 */
	final Runnable AlcoholDisplayBettery = new Runnable(){
		public void run(){
			if(DataTransform.PowerChargingStatus){
				img_Charging.setVisibility(View.VISIBLE);
			}
			else{
				img_Charging.setVisibility(View.INVISIBLE);
			}
	
			tv_bettery.setText((int)DataTransform.PowerPercentage+" %");
			ViewGroup.LayoutParams params = img_bettery.getLayoutParams();		
			params.width = (int) (((float)DataTransform.PowerPercentage*0.95)/DisplayScreen.time);			
			img_bettery.setLayoutParams(params);
			mHandler.postDelayed(this, 1000);
		}
	};
	
	/**
	 * Last five raw samples for the moving average in receiveData; ringIndex is the slot written
	 * next and wraps back to 0.
	 */
	private float[] ringData     = new float[5];	
	private int     ringIndex    = 0;
	private int     counterTicks;
	private MyCount mTimer = null;
	/**
	 * Highest value seen since the last button press, used for the peak hold in
	 * setValueAndDisplay.
	 */
	private float valueLatched = 0;	
	private Random  RAND;	
	private int counter = 0;
	private int counter2 = 0;
	
	/**
	 * Number shown after the warning text; it counts down from 10 while the alarm plays.
	 */
	private int counterdowntocall = 10;
	
	   /**
	    * Finishes whichever instance onCreate registered last, and does nothing if none was
	    * created.
	    */
	   public static void closeActivity() 
	   {
	        Log.e(TAG, "mAlcoholViewActivity_2_1.finish()");
	        if(mAlcoholViewActivity_2_1!= null)
	        {
	        	mAlcoholViewActivity_2_1.finish();
	        }
	     
	     }   
	
	
	@SuppressLint("NewApi") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.e(TAG, "-- AlcoholViewActivity_2_1 --");	
		 setActivityPosition(13);
		// requestWindowFeature must come before setContentView, which Android enforces by throwing
		// otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,				
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		
		// Must run before textSize is applied below, because that lookup is indexed by this value.
		sensorType = checkSensorType();
		setContentView(R.layout.activity_alcohol_2_1);	
        mAlcoholViewActivity_2_1   = this;
		imgGauge = (ImageView)findViewById(R.id.imgGauge);				
		DataTransform.setImageViewDrawable(context, imgGauge, R.drawable.alcohol_gauge);
		
		tv_bettery = (TextView) findViewById(R.id.tv_bettery);	
		img_bettery = (ImageView) findViewById(R.id.img_bettery);
		img_Charging = (ImageView) findViewById(R.id.img_Charging);
		meter = (AlcoholView)findViewById(R.id.meter);
		meter.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		commentTextView = (TextView)findViewById(R.id.textView);
		commentTextView.setTextSize(textSize[sensorType]);
		
		Button button = (Button)findViewById(R.id.button);

		// The looping alarm is created once here and is only started or paused afterwards;
		// onDestroy releases it.
		mp=MediaPlayer.create(this, R.raw.alarm);
		mp.setLooping(true);	
		
		if(isSimulation) {			
			RAND = new Random();
			counterTicks  = 200;			
		} else
			counterTicks  = 200;			
		
		if(sensorType == SENSOR_NONE) {
			commentTextView.setText(comment_sensor_none);
			button.setText(button_sensor_none);
		} 

		// Each press clears the peak hold and the countdown state, then restarts the 200 ms data
		// loop. Removing pending callbacks first keeps repeated presses from running several loops
		// at once. Presses do nothing without a sensor.
		button.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {
	
				if( sensorType != SENSOR_NONE ) {
					valueLatched = 0;	
					setValueAndDisplay(0);
	
					if( mTimer != null ) {
						mTimer.cancel();
						mTimer = null;
					}				
					counter = 0;
					counterdowntocall = 10;
					mHandler.removeCallbacks(AlcoholDisplayData);
					mHandler.post(AlcoholDisplayData);
				}
			}
		});
		// Only the battery loop starts here; data polling waits for the button.
		mHandler.post(AlcoholDisplayBettery);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stopping the player, cancelling the timer and removing both runnables keeps none of them
		// touching views of the destroyed activity.
		if( mp != null ) {
			mp.stop();
			mp.release();
		}
		if( mTimer != null ) {
			mTimer.cancel();
			mTimer = null;
		}					
		mHandler.removeCallbacks(AlcoholDisplayBettery);
		mHandler.removeCallbacks(AlcoholDisplayData);
	}
		
	/**
	 * For the alcohol type the highest value is held, and once that peak exceeds the meter's
	 * warning value it is shown instead of the live reading. The gauge therefore stays at the peak
	 * until the button resets it.
	 */
	private void setValueAndDisplay(float value) {
		
		if(sensorType == SENSOR_ELCOH) {
			if( valueLatched < value )
				valueLatched = value;
			
			if( valueLatched > meter.getWarningValue() )
				value = valueLatched;
		}
		meter.setValue(value);
		
		String    stringWarningMsg = meter.getWarningMsg();
		SpannableString spannableWaringMsg;
		
		commentTextView.setText(null);
		if( stringWarningMsg != null ) {
			
			// The data loop calls this every 200 ms, so five calls make about one second. Counter
			// 5 gives 9, counter 10 gives 8, and counter 50 gives 0.
			if( mp.isPlaying() && counterdowntocall > 0) {
				counter++;
				if( counter % 5 == 0)
					counterdowntocall--;
			}
			
			if(sensorType == SENSOR_ELCOH)
				spannableWaringMsg = new SpannableString(stringWarningMsg + " " + counterdowntocall +"\n\n");
			else
				spannableWaringMsg = new SpannableString(stringWarningMsg + "\n\n");
			
			spannableWaringMsg.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableWaringMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			commentTextView.append(spannableWaringMsg);

			commentTextView.append(meter.getComment());
			
			// The countdown restarts at 10 only when the alarm starts from silence, and not once
			// the countdown has paused it, until the button resets the counter.
			if( ! mp.isPlaying() && counter < 50 ) {
					mp.start();
					counterdowntocall = 10;
			}
			
			// At counter 50 the countdown has reached 0. Raising counter to 51 stops this branch
			// from repeating and blocks the restart above, so the alarm stays paused until the
			// button resets counter.
			if( counter == 50  && sensorType == SENSOR_ELCOH) {
				counter ++;			
				mp.pause();
			}

		} else {
			// Back below warning: the alarm pauses, but counter and the countdown keep their
			// values.
			commentTextView.append("狀況正常\n\n");
			commentTextView.append(meter.getComment());	

			if( mp.isPlaying())
				mp.pause();
		}			
	}

	/**
	 * Slots not yet filled hold zeros, and the button does not clear them. For example, a first
	 * reading of 2.0 averages to 0.4, which becomes 40.
	 */
	private float receiveData() {

		float value = 0;
		
		if( isSimulation ) {
			// Gives 0.0 to 4.2 in steps of 0.1.
			value = RAND.nextInt(43 * 1) / 10.0f; 
		} else {
			float data = 0;
			synchronized(DataFormat.synLockXYZDataArray) {
				try {
				     // An empty first list makes get(-1) throw; the reading then stays 0.
				     data=DataFormat.getDataArray().get(0).get(DataFormat.getDataArray().get(0).size()-1);
				     Log.d(TAG,"data="+String.valueOf(data) );
                    } catch (NumberFormatException | IndexOutOfBoundsException e) {
                       e.printStackTrace();
                    }
			}
			
			ringData[ringIndex++] = data;
			if( ringIndex ==  ringData.length)
				ringIndex = 0;

			float sum = 0;
			for (int i = 0; i < ringData.length; i++) {
				sum += ringData[i];
			}
			value = sum / ringData.length;
			Log.d(TAG,"ringData="+ringData.length+
					" , ringIndex="+ringIndex );
		}

		value = evaluateData(value);
		return value;
	}
	
	/**
	 * Returns input × 100, e.g. an average of 1.9 gives 190.
	 */
	private float evaluateData(float input){
		
		// The mapped value is not used; the raw reading is scaled below
		if(sensorType == SENSOR_ELCOH) {
			for (int i = 0; i < elhocRange.length-1; i++) {
				if( input >= elhocMap[i] && input < elhocMap[i + 1]) {
					float mapped = elhocRange[i] + (elhocRange[i + 1] - elhocRange[i]) / (elhocMap[i + 1] - elhocMap[i]) * (input - elhocMap[i]);
					break;
				}
			}			
		} else if(sensorType == SENSOR_UV) {
			for (int i = 0; i < uvRange.length-1; i++) {
				if( input >= uvMap[i] && input < uvMap[i + 1]) {
					float mapped = uvRange[i] + (uvRange[i + 1] - uvRange[i]) / (uvRange[i + 1] - uvRange[i]) * (input - uvRange[i]);
					break;
				}
			}
		}
		
		return input * 100;
	
	}
	
	/**
	 * Each tick reads and displays a value; finishing clears mTimer, shows 0 and resets counter so
	 * a later warning starts the alarm afresh.
	 */
	private class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			mTimer = null;
			setValueAndDisplay(0);
			counter = 0;
		}

		@Override
		public void onTick(long millisUntilFinished) {
				
			if( mTimer != null || isSimulation) { 
			
				setValueAndDisplay(receiveData());
			}	
		}
	}
	
	/**
	 * Polling loop started by the button: it reads, displays and reposts itself every 200 ms until
	 * the next press or onDestroy removes it.
	 */
	final Runnable AlcoholDisplayData = new Runnable(){
		public void run(){
			Log.e(TAG,"AlcoholDisplayData");
			setValueAndDisplay(receiveData());	
			mHandler.postDelayed(this, 200);
		}
	};

}
