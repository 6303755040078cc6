/*
 * A base Activity that sets a full-screen, untitled, always-on window. It also turns horizontal or
 * vertical swipes into a direction. On Back, it asks for confirmation before leaving. Static
 * tables index the app's screens: classList, ActivityList and the m_ constants share positions.
 * setActivityPosition records the current screen, which changeActivity and the exit dialog read.
 */
package tw.org.lormevex.extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.control_activity.BLEListActivity;
import tw.org.lormevex.control_activity.MainChoseActivity;
import tw.org.lormevex.control_activity.MainTabActivity;
import tw.org.lormevex.control_activity.WIFIListActivity;
import tw.org.lormevex.control_activity.WiFiControlActivity;
import tw.org.lormevex.morsensor_2.AlcoholViewActivity;
import tw.org.lormevex.morsensor_2.ColorViewActivity;
import tw.org.lormevex.morsensor_2.MicTestViewActivity;
import tw.org.lormevex.morsensor_2.PlotterViewActivity;
import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.morsensor_2.SpO2ViewActivity;
import tw.org.lormevex.morsensor_2.THUViewActivity;
import tw.org.lormevex.morsensor_2.UpdateViewActivity;
import tw.org.lormevex.morsensor_2_1.AlcoholViewActivity_2_1;
import tw.org.lormevex.morsensor_2_1.ColorViewActivity_2_1;
import tw.org.lormevex.morsensor_2_1.SpO2ViewActivity_2_1;
import tw.org.lormevex.morsensor_2_1.THUViewActivity_2_1;
import tw.org.lormevex.morsensor_3.CO2ViewActivity_3;
import tw.org.lormevex.morsensor_3.COViewActivity_3;
import tw.org.lormevex.morsensor_3.IRDViewActivity_3;
import tw.org.lormevex.morsensor_3.IRIViewActivity_3;
import tw.org.lormevex.morsensor_3.MicViewActivity_3;
import tw.org.lormevex.morsensor_3.PressureActivity_3;
import tw.org.lormevex.morsensor_3.USDViewActivity_3;
import tw.org.lormevex.morsensor_3_1.HCHOViewActivity;
import tw.org.lormevex.morsensor_3_1.MotionViewActivity;
import tw.org.lormevex.morsensor_3_1.PM25ViewActivity;

public class ActivityForExtend extends Activity {

	private static final String TAG = "ActivityForExtend";

	/**
	 * The m_ constants below index this array. ActivityList, ActivityVisible and
	 * setActivityPosition use the same positions, so adding or reordering a screen means changing
	 * all of them together.
	 */
	public static final Class[] classList = {BLEControlActivity.class,//0
											 BLEListActivity.class,//1
											 MainChoseActivity.class,//2
											 MainTabActivity.class,//3
											 WiFiControlActivity.class,//4
											 WIFIListActivity.class,//5
											 AlcoholViewActivity.class,//6
											 ColorViewActivity.class,//7
											 MicTestViewActivity.class,//8
											 PlotterViewActivity.class,//9
											 SpO2ViewActivity.class,//10
											 THUViewActivity.class,//11
											 UpdateViewActivity.class,//12 
											 AlcoholViewActivity_2_1.class,//13									 
											 ColorViewActivity_2_1.class,//14
											 MicViewActivity_3.class,//15,
											 SpO2ViewActivity_2_1.class,//16
											 THUViewActivity_2_1.class,//17	
											 PressureActivity_3.class,//18
											 IRIViewActivity_3.class,//19
											 CO2ViewActivity_3.class,//20
											 COViewActivity_3.class,//21
											 IRDViewActivity_3.class,//22
											 USDViewActivity_3.class,//23
											 MotionViewActivity.class,//24											 											 
											 HCHOViewActivity.class,//25
											 PM25ViewActivity.class//26
											};
	/**
	 * Filled once when this class is initialised, with whatever each static field holds at that
	 * moment. Later assignments to those fields are not seen here, which is why the exit dialog
	 * builds a fresh array.
	 */
	public static Activity[] ActivityList = { BLEControlActivity.mBLEControlActivity,
											  BLEListActivity.mBLEListActivity,
											  MainChoseActivity.mMainChoseActivity,
											  MainTabActivity.mMainTabActivity,
											  WiFiControlActivity.mWiFiControlActivity,
											  WIFIListActivity.mWIFIListActivity,
											  AlcoholViewActivity.mAlcoholViewActivity,
											  ColorViewActivity.mColorViewActivity,
											  MicTestViewActivity.mMicTestViewActivity,
											  PlotterViewActivity.mPlotterViewActivity,
											  SpO2ViewActivity.mSpO2ViewActivity,
											  THUViewActivity.mTHUViewActivity,
											  UpdateViewActivity.mUpdateViewActivity,
											  AlcoholViewActivity_2_1.mAlcoholViewActivity_2_1,
											  ColorViewActivity_2_1.mColorViewActivity_2_1,
											  MicViewActivity_3.mMicViewActivity_3,
											  SpO2ViewActivity_2_1.mSpO2ViewActivity_2_1,
											  THUViewActivity_2_1.mTHUViewActivity_2_1,
											  PressureActivity_3.mPressureActivity_3,
											  IRIViewActivity_3.mIRIViewActivity_3,
											  CO2ViewActivity_3.mCO2ViewActivity_3,
											  COViewActivity_3.mCOViewActivity_3,
											  IRDViewActivity_3.mIRDViewActivity_3,
											  USDViewActivity_3.mUSDViewActivity_3,
											  MotionViewActivity.mMotionViewActivity,
											  HCHOViewActivity.mHCHOViewActivity,
											  PM25ViewActivity.mPM25ViewActivity
											  };
	
	/**
	 * One flag per classList entry, set by setActivityPosition and never cleared in this class.
	 */
	public static boolean ActivityVisible[] = new boolean[classList.length];
	
	public final static int  m_BLEControlActivity = 0, 
			                 m_BLEListActivity = 1, 
			                 m_MainChoseActivity = 2,
			                 m_MainTabActivity = 3,
			                 m_WiFiControlActivity = 4,
			                 m_WIFIListActivity = 5,
			                 m_AlcoholViewActivity = 6,
			                 m_ColorViewActivity = 7,
			                 m_MicTestViewActivity = 8,
			                 m_PlotterViewActivity = 9,
			                 m_SpO2ViewActivity = 10,
			                 m_THUViewActivity = 11,
			                 m_UpdateViewActivity = 12,
							 m_AlcoholViewActivity_2_1 = 13,
							 m_ColorViewActivity_2_1 = 14,
							 m_MicViewActivity_3 = 15,
							 m_SpO2ViewActivity_2_1 = 16,
							 m_THUViewActivity_2_1 = 17,
							 m_PressureActivity_3 = 18,
							 m_IRIViewActivity_3 = 19,
							 m_CO2ViewActivity_3 = 20,
							 m_COViewActivity_3 = 21,
							 m_IRDViewActivity_3 = 22,
							 m_USDiewActivity_3 = 23,
							 m_MotionViewActivity = 24,
							 m_HCHOViewActivity = 25,
							 m_PM25ViewActivity = 26;

	/**
	 * Only writes a log line; it closes nothing.
	 */
	public static void mExit(){
		Log.e(TAG,"mExit3");
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content view is set, so content has to be set
		// only after this onCreate returns.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
    /**
     * Touch and navigation state is static and shared by every instance, so the position one
     * screen records is still seen from another screen.
     */
    private static float xLast = 0;
    private static float yLast = 0;
    private static float xDifference = 0;
    private static float yDifference = 0;
    /**
     * Minimum travel in pixels, on either axis, for a press and release to count as a swipe.
     */
    private static final int touchTolerance = 32;
    private static final int UP = 0;
    private static final int DOWN = 1;
    private static final int LEFT = 2;
    private static final int RIGHT = 3;
    /**
     * Starts at the chooser screen. The exit dialog compares against it to decide whether to shut
     * connections down.
     */
    private static int activityPosition = m_MainChoseActivity;
    private static boolean activityChanged = true;
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

	/**
	 * Watches only press and release to detect swipes, then still hands every event to the default
	 * handler, so the returned result is unchanged.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			TouchDown(x, y);
			break;
		case MotionEvent.ACTION_UP:
			TouchUp(x, y);
			break;
		}
		return super.onTouchEvent(event);
	}  
	
	private void TouchDown(float x, float y) {
		xLast = x;
		yLast = y;
	}
		
	/**
	 * The larger axis decides the direction. Example: a press at (100, 200) released at (20, 220)
	 * gives dx 80 and dy 20, so it is horizontal, with x falling, which is LEFT. A 30-pixel move
	 * on both axes is ignored.
	 */
	private void TouchUp(float x, float y) {		
		float dx = Math.abs(xLast - x);
		float dy = Math.abs(yLast - y);
		
		if (dx > touchTolerance || dy > touchTolerance)
	    {
			if(dx>dy){
				if(x>xLast){					
					Move(RIGHT);
				}else{					
					Move(LEFT);
				}
			}else{
				if(y>yLast){
					Move(DOWN);
				}else{
					Move(UP);
				}
			}
	    }   
	}
	
    private void Move(int direction){
    }
    
    /**
     * Opens the screen stored in activityPosition rather than one derived from direction.
     * direction only picks the entry animation, and overridePendingTransition has to follow
     * startActivity to take effect. finish then drops this screen from the back stack.
     */
    private void changeActivity(int direction){
    	Intent intent = new Intent();
    	intent.setClass(getApplication(), classList[activityPosition]);
    	startActivity(intent);
		
		switch(direction){		
		    case UP:			
		    	ActivityForExtend.this.overridePendingTransition(R.anim.shift_up,R.anim.fade_out);	
		    break;		
	        case DOWN:
	        	ActivityForExtend.this.overridePendingTransition(R.anim.shift_down,R.anim.fade_out);
	        break;	
	        case LEFT:
	        	ActivityForExtend.this.overridePendingTransition(R.anim.shift_left,R.anim.fade_out);
	        break;
	        case RIGHT:
	        	ActivityForExtend.this.overridePendingTransition(R.anim.shift_right,R.anim.fade_out);
	        break;		
	    }
		finish();
    }    
	
public static boolean exitStatus = false;
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back is consumed here and never reaches the default handler, so the screen closes only
	// through the dialog.
	if(keyCode == KeyEvent.KEYCODE_BACK){
		exit();
		return false;
	}
	return super.onKeyDown(keyCode, event);
}

private void exit(){
    	dialog();
}
	

    private void dialog(){         
   		// Shows a confirm-to-leave dialog; confirming may shut connections and jump to the
   		// chooser, while cancelling only dismisses.
   		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityForExtend.this);
   		builder.setMessage("確定要離開？");
   		builder.setTitle("離開");
   		builder.setPositiveButton("確認",new DialogInterface.OnClickListener() {
   			public void onClick(DialogInterface dialog, int which) {
   				dialog.dismiss();
   				Log.e(TAG,"確認");	
   				
   				ActivityList = null;
   				// Rebuilt from the current static fields, since the array made at class load keeps
   				// the values those fields held then.
   				ActivityList = new Activity[]{
   						 BLEControlActivity.mBLEControlActivity,
						 BLEListActivity.mBLEListActivity,
						 MainChoseActivity.mMainChoseActivity,
						 MainTabActivity.mMainTabActivity,
						 WiFiControlActivity.mWiFiControlActivity,
						 WIFIListActivity.mWIFIListActivity,
						 AlcoholViewActivity.mAlcoholViewActivity,
						 ColorViewActivity.mColorViewActivity,
						 MicTestViewActivity.mMicTestViewActivity,
						 PlotterViewActivity.mPlotterViewActivity,
						 SpO2ViewActivity.mSpO2ViewActivity,
						 THUViewActivity.mTHUViewActivity,
						 UpdateViewActivity.mUpdateViewActivity,
						 AlcoholViewActivity_2_1.mAlcoholViewActivity_2_1,
						 ColorViewActivity_2_1.mColorViewActivity_2_1,
						 MicViewActivity_3.mMicViewActivity_3,
						 SpO2ViewActivity_2_1.mSpO2ViewActivity_2_1,
						 THUViewActivity_2_1.mTHUViewActivity_2_1,
						 PressureActivity_3.mPressureActivity_3,
						 IRIViewActivity_3.mIRIViewActivity_3,
						 CO2ViewActivity_3.mCO2ViewActivity_3,
						 COViewActivity_3.mCOViewActivity_3,
						 IRDViewActivity_3.mIRDViewActivity_3,
						 USDViewActivity_3.mUSDViewActivity_3,
						 MotionViewActivity.mMotionViewActivity,
						 HCHOViewActivity.mHCHOViewActivity,
						 PM25ViewActivity.mPM25ViewActivity
   						};
				
   				// On the chooser itself, confirming only dismisses. From any other position it
   				// closes the WiFi server, stops the sensor stream when the BLE protocol is active,
   				// and opens the chooser.
   				if(activityPosition != m_MainChoseActivity){
	   					Log.e(TAG,"mExit1");
	   					WiFiControlActivity.closeServer();
   	   					Log.e(TAG,"mExit2");	   					
	   					if(BLEControlActivity.protocol == BLEControlActivity.PROTOCOL_BLE){
	   						BLEControlActivity.SendMorSensorStop();	
	   					}
   					
		   			// CLEAR_TOP removes the screens stacked above an existing chooser in the task,
		   			// so the chooser comes back to the front.
		   			Intent i = new Intent(getApplicationContext(), classList[m_MainChoseActivity]);
		            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
		                       Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(i);
		            // Set only on this path and never reset in this class.
		            exitStatus = true;
   				}
   				Log.e(TAG,"確認2");		   				
   			}
   		});
         
    	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
   			 
   			public void onClick(DialogInterface dialog, int which) {
	     		dialog.dismiss();
   				Log.e(TAG,"取消");
         	}
   		});
    	builder.create().show();           
         
    }
    
/**
 * position must lie from 0 to 26, the classList range, or the array write throws
 * ArrayIndexOutOfBoundsException. It also becomes the screen changeActivity opens.
 */
public void setActivityPosition(final int position){
	activityPosition = position;
	ActivityVisible[position] = true;
}	
}
