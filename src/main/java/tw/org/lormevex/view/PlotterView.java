/*
 * Draws a live line chart of up to sixteen channels into an offscreen bitmap, then copies that
 * bitmap onto the view on every redraw. The constructor sets up the paints, works out the layout
 * from the bitmap size, initializes DataFormat, fills each channel with zero samples under
 * DataFormat.synLockDataArray, and starts a background loop that keeps calling postInvalidate.
 * Each onDraw clears the bitmap, draws the frame, grid, channel labels and latest values, then one
 * path per enabled channel, reading the sample lists under the same lock. Touching a label in the
 * top row toggles that channel, and touching the box at the right end of that row saves the bitmap
 * as a PNG file.
 */
package tw.org.lormevex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import tw.org.lormevex.dataManage.DataFormat;
import tw.org.lormevex.dataManage.Preference;

public class PlotterView extends View{
	
	private Context context;
	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	
	private Paint paintCurrentValue ;
	private Paint paintFrame ;
	private Paint paintBoundText ;
	private Paint paintChannelLabel ;
	private Paint paintPlotter ;
	private Paint paintChannelOffText ;
	private Paint paintChannelOnText ;
	private Paint paintUnitIntervalLine ;
	private Paint paintScreenShot ;

	public static String YMax = "0.5" ;
	public static  String YCenter = "0.3" ;
	public static  String YMin = "0.1" ;
	private float chartLeftBound = 70 ;
	private float chartTopBound = 50 ;
	private float chartRightBound ;
	private float chartBottomBound ;
	private float chartHeight ;
	private float chartWidth ;
	private float labelBlank = 30 ;
	private float labelWidth ;
	private float lineInterval ;
	private float ZeroOfYaxis ;
	private float PreviousY ;
	private float PreviousX ;
	
	private static final int UNIT_LINE_NUMBER = 10 ;
	private static final int TOTAL_CHANNEL_NUMBER = 16 ;
	/**
	 * One ARGB colour per channel index, shared by the channel's label box, its value box and its
	 * plotted line.
	 */
	private int[] channelColors = new int[TOTAL_CHANNEL_NUMBER];
	/**
	 * Whether each channel is drawn; initialDataPoint turns on every channel up to the channel
	 * count, and the rest stay false.
	 */
	private boolean[] channelON =new boolean[TOTAL_CHANNEL_NUMBER]; 
	private static boolean isThreadContinue = true ;
	/** The newest view's redraw loop; an older view's loop ends once another one is here. */
	private static Thread redrawLoop ;

	public Timer timer  = new Timer(true);
	
	public PlotterView(Context context ,Bitmap bitmap) {
		super(context);
		this.context = context ;
		this.bitmap = bitmap ;
		
		channelColors[0] = 0xCF00AD4F ;
		channelColors[1] = 0x9F0094FF ;
		channelColors[2] = 0x8FED1B3A ;
		channelColors[3] = 0xCFFF6A00 ;
		channelColors[4] = 0xCF00FF90 ;
		channelColors[5] = 0xCFFEDC19 ;
		channelColors[6] = 0xCF00D699 ;
		channelColors[7] = 0xCFFABEAF ;		
		channelColors[8] = 0xCFFFFF00 ;
		channelColors[9] = 0xCF808080 ;
		channelColors[10] = 0xCFFF0000 ;
		channelColors[11] = 0xCF00C110 ;
		channelColors[12] = 0xCFFFFFFF ;
		channelColors[13] = 0xCFB200FF ;
		channelColors[14] = 0xCF0026FF ;
		channelColors[15] = 0xCFFF006E ;
		
		// Every drawing call goes through this canvas into the bitmap, and onDraw shows the bitmap
		// as a whole.
		bitmapCanvas = new Canvas(this.bitmap) ;
		setPaintSetting()  ;
		setChartSizeAndCalculateLabelSetting(bitmap);
		DataFormat.initialize();
		catachData();
	}
	public static void setIsThreadContinue(boolean isThreadContinue) {
		PlotterView.isThreadContinue = isThreadContinue;
	}
	
	private void setPaintSetting() {
		paintCurrentValue = new Paint() ;
		paintCurrentValue.setAntiAlias(true) ;
		paintCurrentValue.setDither(true) ;
		paintCurrentValue.setColor(Color.BLACK);
		paintCurrentValue.setStyle(Paint.Style.FILL_AND_STROKE) ;
		paintCurrentValue.setStrokeJoin(Paint.Join.ROUND) ;
		paintCurrentValue.setStrokeCap(Paint.Cap.SQUARE) ;
		paintCurrentValue.setStrokeWidth(1) ;
		paintCurrentValue.setTextSize(30) ;
		
		paintFrame= new Paint() ;
		paintFrame.setAntiAlias(false) ;
		paintFrame.setDither(false) ;
		paintFrame.setColor(Color.WHITE);
		paintFrame.setStyle(Paint.Style.STROKE) ;
		paintFrame.setStrokeJoin(Paint.Join.ROUND) ;
		paintFrame.setStrokeCap(Paint.Cap.SQUARE) ;
		paintFrame.setStrokeWidth(3) ;
		
		paintBoundText = new Paint() ;
		paintBoundText.setAntiAlias(true) ;
		paintBoundText.setDither(true) ;
		paintBoundText.setColor(Color.WHITE);
		paintBoundText.setStyle(Paint.Style.FILL_AND_STROKE) ;
		paintBoundText.setStrokeJoin(Paint.Join.ROUND) ;
		paintBoundText.setStrokeCap(Paint.Cap.SQUARE) ;
		paintBoundText.setStrokeWidth(2) ;
		paintBoundText.setTextSize(30) ;
		
		paintChannelLabel= new Paint() ;
		paintChannelLabel.setAntiAlias(false) ;
		paintChannelLabel.setDither(false) ;
		paintChannelLabel.setStyle(Paint.Style.FILL_AND_STROKE) ;
		paintChannelLabel.setStrokeJoin(Paint.Join.ROUND) ;
		paintChannelLabel.setStrokeCap(Paint.Cap.ROUND) ;
		paintChannelLabel.setStrokeWidth(2) ;
		
		paintPlotter= new Paint() ;
		paintPlotter.setAntiAlias(true) ;
		paintPlotter.setDither(true) ;
		paintPlotter.setStyle(Paint.Style.STROKE) ;
		paintPlotter.setStrokeJoin(Paint.Join.ROUND) ;
		paintPlotter.setStrokeCap(Paint.Cap.SQUARE) ;
		paintPlotter.setStrokeWidth(3) ;
		
		paintChannelOffText = new Paint() ;
		paintChannelOffText.setAntiAlias(true) ;
		paintChannelOffText.setDither(true) ;
		paintChannelOffText.setColor(Color.WHITE);
		paintChannelOffText.setStyle(Paint.Style.FILL_AND_STROKE) ;
		paintChannelOffText.setStrokeJoin(Paint.Join.ROUND) ;
		paintChannelOffText.setStrokeCap(Paint.Cap.SQUARE) ;
		paintChannelOffText.setStrokeWidth(1) ;
		paintChannelOffText.setTextSize(35) ;
		
		
		paintChannelOnText = new Paint() ;
		paintChannelOnText.setAntiAlias(true) ;
		paintChannelOnText.setDither(true) ;
		paintChannelOnText.setColor(Color.BLACK);
		paintChannelOnText.setStyle(Paint.Style.FILL_AND_STROKE) ;
		paintChannelOnText.setStrokeJoin(Paint.Join.ROUND) ;
		paintChannelOnText.setStrokeCap(Paint.Cap.SQUARE) ;
		paintChannelOnText.setStrokeWidth(1) ;
		paintChannelOnText.setTextSize(35) ;
		
		
		paintUnitIntervalLine = new Paint() ;
		paintUnitIntervalLine.setAntiAlias(false) ;
		paintUnitIntervalLine.setDither(false) ;
		paintUnitIntervalLine.setColor(0x5FFFFFFF);
		paintUnitIntervalLine.setStyle(Paint.Style.FILL) ;
		paintUnitIntervalLine.setStrokeJoin(Paint.Join.ROUND) ;
		paintUnitIntervalLine.setStrokeCap(Paint.Cap.SQUARE) ;
		paintUnitIntervalLine.setStrokeWidth(2) ;
		
		paintScreenShot = new Paint() ;
		paintScreenShot.setAntiAlias(true) ;
		paintScreenShot.setDither(true) ;
		paintScreenShot.setColor(Color.RED);
		paintScreenShot.setStyle(Paint.Style.STROKE) ;
		paintScreenShot.setStrokeJoin(Paint.Join.ROUND) ;
		paintScreenShot.setStrokeCap(Paint.Cap.SQUARE) ;
		paintScreenShot.setStrokeWidth(5) ;
	}
	
	private void setChartSizeAndCalculateLabelSetting(Bitmap bitmap){
		chartBottomBound = bitmap.getHeight() - 60 ;
		chartRightBound =  bitmap.getWidth() - 10 ;
		calculateDrawSetting() ;
	}
	/**
	 * Worked example for a 1080x720 bitmap with 4 channels and 100 samples: the right bound is
	 * 1070 and the bottom bound 660, so labelWidth = (1070-60-100)/4 = 227.5, chartHeight = 610,
	 * chartWidth = 1000, lineInterval = 10 px and ZeroOfYaxis = 355. The 60 px kept back on the
	 * right holds the snapshot box.
	 */
	private void calculateDrawSetting(){
		labelWidth = (chartRightBound - 60 - (chartLeftBound + labelBlank))/DataFormat.getChannelNumber() ;
		chartHeight = chartBottomBound - chartTopBound ;
		chartWidth = chartRightBound - chartLeftBound ;
		lineInterval = chartWidth / Preference.getTotalDataNumberShowInChart() ;
		ZeroOfYaxis = chartTopBound + 0.5f * chartHeight ;
	}
	  /**
	   * Rebuilds the shared data as one list per channel holding the chart's sample count of
	   * zeros. This gives paintShowCurrntValueArea a last sample to read and gives
	   * paintPlotterLine a full-width flat line before any data arrives.
	   */
	  private void initialDataPoint (){
		  if(DataFormat.getDataArray().size()>0){
			  DataFormat.getDataArray().clear() ;
		  }
		  for(int channel =0 ; channel< (DataFormat.getChannelNumber()); channel++ ){
        	  DataFormat.getDataArray().add(new ArrayList<Float>());
        	 for(int i=0; i<Preference.getTotalDataNumberShowInChart() ; i++){
        		 DataFormat.getDataArray().get(channel).add(0.0f) ;
        	 }
        	 channelON[channel] = true ;
          }
	  }
  /**
   * Resets the data under the shared lock so that plotting never sees a half-built list, then
   * starts the redraw loop.
   */
  public void catachData( ){
		  synchronized (DataFormat.synLockDataArray){  
			  initialDataPoint() ;  
		  }
		  updateData() ;
	  } 
   private void updateData(){
	   // The flag is shared by every instance; each new loop sets it itself.
	   isThreadContinue = true ;
	   redrawLoop = new Thread(){
	           float value ;

			  @Override
	           public void run(){
	                   // The loop runs until the flag is cleared or a newer view replaces
	                   // redrawLoop. Its pause is 1000 divided by parameter 0, so a value of 20
	                   // gives 50 ms. An exception from the sleep is printed and the loop goes on.
	                   while(isThreadContinue && redrawLoop == this){
	                           postInvalidate();
	                           try {
	                        	   Thread.sleep(1000/Preference.getParameterValue(0)) ;
	                          }    
	                          catch (Exception e) {
	                        	  e.printStackTrace();
	                          }            
	                   }
	           }
	   };
	   redrawLoop.start() ;
	   }  
  
  @Override
  public void onDraw(Canvas canvas) {
	  // Painting the whole bitmap black first wipes the previous frame. Without it, old paths
	  // would stay under the new ones.
	  bitmapCanvas.drawColor(Color.BLACK);
	  paintFrameAndStaticArea() ;
	  paintPlotterLine() ;
	  canvas.drawBitmap(bitmap,0, 0, null) ;
  }
  private void paintFrameAndStaticArea(){
	  bitmapCanvas.drawRect(chartLeftBound,chartTopBound, chartRightBound, chartBottomBound,paintFrame) ;
      float widthInterval = chartWidth/UNIT_LINE_NUMBER ;
      float heightInterval = (chartHeight)/UNIT_LINE_NUMBER ;
      for( int i =1 ; i< UNIT_LINE_NUMBER; i++) {
    	  bitmapCanvas.drawLine(chartLeftBound+i*widthInterval,chartTopBound,
     		 chartLeftBound+i*widthInterval,chartBottomBound,paintUnitIntervalLine) ;
    	  bitmapCanvas.drawLine(chartLeftBound,chartTopBound+i*heightInterval,
     		 chartRightBound,chartTopBound+i*heightInterval,paintUnitIntervalLine) ;
      }
      bitmapCanvas.drawLine(chartLeftBound, ZeroOfYaxis, chartRightBound, ZeroOfYaxis,paintFrame) ;
      bitmapCanvas.drawText("Max", 0 ,  chartTopBound + 20 , paintBoundText) ;
      bitmapCanvas.drawText("Min", 0,  chartBottomBound , paintBoundText) ;
      bitmapCanvas.drawText("0", chartLeftBound-30,   ZeroOfYaxis , paintBoundText) ;
      bitmapCanvas.drawText("0", chartLeftBound, chartBottomBound + 30 , paintBoundText) ;
      // The sample count is right-aligned under the chart by shifting it left about 15 px per
      // digit.
      bitmapCanvas.drawText(String.valueOf(Preference.getTotalDataNumberShowInChart()), 
    		   chartRightBound - 15*String.valueOf(Preference.getTotalDataNumberShowInChart()).length() , chartBottomBound + 30 , paintBoundText) ;  
	  paintChannelLabelArea() ;
	  paintShowCurrntValueArea() ;
  }
   private void paintChannelLabelArea( ){  
      for(int i =0 ; i < DataFormat.getChannelNumber(); i++){
    	 paintChannelLabel.setColor(channelColors[i]) ;
    	 // Each box runs from left+blank+w*i to left+(blank-10)+w*(i+1), so it is w-10 wide with a
    	 // 10 px gap before the next one. onTouchEvent uses the same x range for hit testing.
    	 bitmapCanvas.drawRect(chartLeftBound +labelBlank+labelWidth*i,chartTopBound-50 ,
    			 chartLeftBound +((labelBlank-10))+labelWidth*(i+1),chartTopBound-10, paintChannelLabel) ;
    	 // Enabled channels are labelled in black on their coloured box, and disabled ones in
    	 // white.
    	 if(channelON[i]) {
    	 bitmapCanvas.drawText(DataFormat.getDataName().get(i), chartLeftBound +labelBlank+labelWidth*i , 
    			 chartTopBound -15, paintChannelOnText) ;	 
    	 }
    	 else {
	     bitmapCanvas.drawText(DataFormat.getDataName().get(i), chartLeftBound +labelBlank+labelWidth*i , 
			 chartTopBound -15, paintChannelOffText) ;
    	 }
      }
      // The snapshot button fills the last 60 px of the label row. onTouchEvent reacts to any
      // touch at x >= chartRightBound - 60 in the top band.
      bitmapCanvas.drawRect(chartRightBound -60,chartTopBound-50 ,chartRightBound,
    		  chartTopBound-10, paintChannelOnText) ;
      bitmapCanvas.drawRect(chartRightBound -60,chartTopBound-47 ,chartRightBound,
    		  chartTopBound-10, paintScreenShot) ;
      bitmapCanvas.drawText("快照", chartRightBound -60 , 
			 chartTopBound -15, paintChannelOffText) ;
   }
   
   private void paintShowCurrntValueArea( ){
      for(int i =0 ; i < DataFormat.getChannelNumber(); i++){
    	 paintChannelLabel.setColor(channelColors[i]) ;
    	 bitmapCanvas.drawRect(chartLeftBound +labelBlank+labelWidth*i,chartBottomBound+10 ,
    			 chartLeftBound +((labelBlank-10))+labelWidth*(i+1),chartBottomBound+50, paintChannelLabel) ;
    	 if(channelON[i]) {
    		 
    		 // The newest sample is the last index of the fixed-length list. BigDecimal rounds it
    		 // half-up to four places, so 0.123456 is shown as 0.1235.
    		 BigDecimal bd  = new BigDecimal(DataFormat.getDataArray().get(i).get(Preference.getTotalDataNumberShowInChart()-1));
    		 bd = bd.setScale(4, BigDecimal.ROUND_HALF_UP);
    		 float currnetValue = bd.floatValue();
    		 bitmapCanvas.drawText(String.valueOf(currnetValue),
    				 chartLeftBound +labelBlank+labelWidth*i , chartBottomBound +40, paintCurrentValue) ;
    	  }
      }
   }
   
   private void paintPlotterLine(){   
	   // The bound checks both the list count and the channel count, so it holds even when the two
	   // differ.
	   for(int j=0; j<(DataFormat.getDataArray().size()) &&(j<DataFormat.getChannelNumber()); j++ ){
		  
		   if(channelON[j]){
		  Path p = new Path() ;
		  // Each path starts at the left edge on the middle line. Sample i then goes at left +
		  // (i+1)*lineInterval, so the last of N samples lands exactly on the right bound.
		  p.moveTo(chartLeftBound, ZeroOfYaxis) ;
		  paintPlotter.setColor(channelColors[j]) ;
		  synchronized (DataFormat.synLockDataArray){
			 for(int i = 0 ; i<DataFormat.getDataArray().get(j).size() ; i++){
		    	 p.lineTo(chartLeftBound+(i+1)*lineInterval,normalize(DataFormat.getDataArray().get(j).get(i),j)) ;
		     }
			}
		  bitmapCanvas.drawPath(p, paintPlotter) ;
	      }
      } 
   }
   
   // Maps a value into the chart's vertical range, clamped to the chart bounds
   private float normalize(float Value ,int j){
	   // Computes y = top + height*(max - v)/(max - min) from this channel's max and min, so max
	   // maps to the top and min to the bottom. With max 1, min -1, top 50 and height 610, v = 0
	   // gives 355 and v = 2 gives -255, which is clamped to 50.
	   return Math.max(Math.min(chartTopBound+chartHeight*((DataFormat.getMaxOfDataArray().get(j).floatValue() 
			   -Value)/(DataFormat.getMaxOfDataArray().get(j).floatValue()
					   -DataFormat.getMinOfDataArray().get(j).floatValue())),chartBottomBound),chartTopBound) ;
   }
   
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
	  float y = event.getY() ;
	  float x = event.getX() ;
     if(event.getAction() ==MotionEvent.ACTION_DOWN) {
 	     // Only presses within 30 px below chartTopBound count as label-row taps; with the default
 	     // top bound of 50 that means y < 80.
 	     if(y<chartTopBound+30) {
	         for(int i =0 ; i < DataFormat.getChannelNumber(); i++){
	    		 if(x>chartLeftBound +labelBlank+labelWidth*i &&
	    				 x<chartLeftBound +(labelBlank-10)+labelWidth*(i+1))  {
	    			 // Only the first matching label is toggled, and a redraw is requested at once
	    			 // rather than waiting for the loop.
	    			 channelON[i] = !channelON[i] ;
	    			 postInvalidate() ;
	    			 break ;
	    		 }
	         }
	         // This check runs on its own, after the label loop, so a tap in the top band at the
	         // far right saves a snapshot.
	         if(x>=chartRightBound -60) {
	        	SaveScreenShot() ;
	         }
 	     }
     }
     PreviousY = y ;
     PreviousX = x ;
     return super.onTouchEvent(event);
  }
  /**
   * Writes the current bitmap, as drawn by the last onDraw, to a PNG named after the local time,
   * such as 2020-01-31-13-05-09.PNG. The file goes in a folder under the external storage
   * directory. A toast reports whether compress succeeded, or shows the exception message.
   */
  private void SaveScreenShot() {
	   FileOutputStream out = null;
	   try {
         SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss");
	     Date curDate = new Date();
	     String fileName = formatter.format(curDate)+".PNG";
	     File path = new File(Environment.getExternalStorageDirectory()+"/BluetoothAndChart");
	     if (!path.exists()) {
              // mkdir creates only this last folder level, and its result is not checked; a
              // failure shows up as an exception when the stream is opened.
              path.mkdir();
         }
	     File imageFile = new File( path ,fileName);
	     
	  
	     out = new FileOutputStream(imageFile);
	     boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG,100, out);
    
         out.flush();
         out.close();
	     Toast.makeText(context, fileName+(saved ? " is saved" : " is not saved"), Toast.LENGTH_LONG).show(); 
	   } catch(Exception e) {
		   Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show(); 
	   } finally {
		   // This close handles the case where an exception was thrown before the close in the try
		   // block ran.
		   try { if (out != null) out.close(); } catch (Exception e) { }
	   }
		   
  }
  
  /**
   * Each run asks for a redraw, the same as one pass of the loop in updateData. The field timer is
   * created as a daemon timer, so its thread does not keep the process alive.
   */
  public class timerTask extends TimerTask{
      @Override
      public void run() {
          postInvalidate();
      }
  }
}
