/*
 * Shows a 4-by-5 grid of saved sensor colors on a full-screen view. A title bar holds a
 * calibration button, and a bottom bar holds a mode button and a clear button. Each frame is
 * painted into an offscreen bitmap, whose size fixes the whole layout, and then copied to the
 * screen. Touches go first to the bar buttons and then to the grid, where the current mode decides
 * what a tap does: store the latest sensor color, show it in a color dialog, or pick it for a
 * two-color similarity check. The grid colors live in shared preferences, written after each
 * capture or clear and read once in the constructor.
 */
package tw.org.lormevex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.dataManage.DataFormat;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.morsensor_2.R;

public class ColorView extends View {
	// settings
	private final String Title = "已儲存顏色資訊";
	private final String Calibration = "校正";
	private final String statusCommentCalibration = "校正成功 ";
	/**
	 * Shared by every instance and reset to zero by each constructor; counts calibration taps for
	 * the title bar text.
	 */
	private static int CalibrationCount = 0;
	/**
	 * Mode values index statusTitle and statusComment, and changeStatus steps through them in this
	 * order.
	 */
	private final int STATUS_CAPTURE = 0;
	private final int STATUS_INFORMATION = 1;
	private final int STATUS_COMPARE = 2;
	private final String[] statusTitle = { "抓取", "資訊", "比對" };
	private final String clearTitle = "清除";
	private final String[] statusComment = { "點選方框，儲存感測器顏色值", "點選方框，顯示顏色資訊",
			"選擇兩種顏色進行比對" };

	/**
	 * Layout sizes in pixels, taken from the backing bitmap rather than from the view's measured
	 * size.
	 */
	private float monitorWidth;
	private float monitorHeight;
	private float titleHeight;
	private float settingHeight;
	private float parameterHeight;
	private Paint paintTitleBackground;
	private Paint paintTitleWord;
	private Paint paintParameterBackground;
	private Paint paintParameterBackgroundCC;
	private Paint paintParameterWord;
	private Paint paintSettingAreaWord;
	private Paint paintButtonSideline;
	private Paint paintCompareSideline;
	private Paint paintPlusButtonBackground;
	private Paint paintMinesButtonBackground;
	/**
	 * Cleared by a move; while still set, an up or cancel event is consumed without reaching the
	 * base View.
	 */
	private boolean touch = true;
	/**
	 * Static so the timer task can read the last touch point.
	 */
	static float y = 0;
	static float x = 0;

	
	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	private Context mContext;
	private int status = 0;
	private int touchParameterIndex = 0;
	private int bottomnum = 0;
	/**
	 * One stored ARGB color per grid cell, indexed row * btnCol + column, with 0 marking an empty
	 * cell; its 20 entries match btnRow * btnCol.
	 */
	private int[] getcolor = { 0, 0, 0, 0, 0, 0, 0, 0, 0,
								0, 0, 0, 0, 0, 0, 0, 0, 0,
								0, 0 };

	private int compareBtnNum = 0;
	/**
	 * A 1 marks a cell picked in compare mode, which draws it with the red outline until the pair
	 * is complete.
	 */
	private int compareBtn[] = { 0, 0, 0, 0, 0, 0, 0, 0,
			  0, 0, 0, 0, 0, 0, 0, 0,
			  0, 0, 0, 0 };
	/**
	 * The two colors picked in compare mode; compareBtnNum is the next free slot, 0 or 1.
	 */
	private int compareColor[] = { 0, 0 };
	private int btnRow = 4;
	private int btnCol = 5;
	private Random RAND = new Random();
	
	public static Timer timer = new Timer();
	
	
	/**
	 * Layout is derived from the bitmap, so the bitmap must already have its final size. For
	 * example, a 1600-pixel-high bitmap gives title and setting bars of 200 each and a grid area
	 * of 1200. Field initializers run before this body, so getcolor already has 20 entries when
	 * loadArray uses its length as the default.
	 */
	public ColorView(Context context, Bitmap bitmap) {
		super(context);
		this.bitmap = bitmap;
		this.bitmapCanvas = new Canvas(this.bitmap);

		obtainDisplaySize();
		setPaintSetting();
		// set title height, setting height, parameter height
		this.titleHeight = Math.round(this.monitorHeight / 8);
		this.settingHeight = this.titleHeight;
		this.parameterHeight = this.monitorHeight - this.settingHeight
		- this.settingHeight;
		this.mContext = context;
		// Replaces the zero-filled default with the saved grid, or with fresh zeros when nothing
		// was saved.
		getcolor = loadArray("getcolor", mContext);
		
		CalibrationCount = 0;
	}

	private void obtainDisplaySize() {
		this.monitorHeight = bitmap.getHeight();
		this.monitorWidth = bitmap.getWidth();
	}

	/**
	 * Builds every paint once. paintParameterBackground is reused for each cell fill and each cell
	 * label, so drawParameter changes its color on every pass.
	 */
	private void setPaintSetting() {
		// set paint of title background setting
		this.paintTitleBackground = new Paint();
		this.paintTitleBackground.setAntiAlias(false);
		this.paintTitleBackground.setDither(false);
		this.paintTitleBackground.setStyle(Style.FILL_AND_STROKE);
		this.paintTitleBackground.setStrokeJoin(Join.ROUND);
		this.paintTitleBackground.setStrokeCap(Cap.ROUND);
		this.paintTitleBackground.setColor(0xAFEFEFEF);
		this.paintTitleBackground.setStrokeWidth(2);
		// set paint of title word setting
		this.paintTitleWord = new Paint();
		this.paintTitleWord.setAntiAlias(true);
		this.paintTitleWord.setDither(true);
		this.paintTitleWord.setColor(0xFFFF0000);
		this.paintTitleWord.setStyle(Style.FILL_AND_STROKE);
		this.paintTitleWord.setStrokeJoin(Join.ROUND);
		this.paintTitleWord.setStrokeCap(Cap.SQUARE);
		this.paintTitleWord.setStrokeWidth(1);
		this.paintTitleWord.setTextSize(80);

		// set paint of parameter background setting
		this.paintParameterBackground = new Paint();
		this.paintParameterBackground.setAntiAlias(false);
		this.paintParameterBackground.setDither(false);
		this.paintParameterBackground.setStyle(Style.FILL_AND_STROKE);
		this.paintParameterBackground.setStrokeJoin(Join.ROUND);
		this.paintParameterBackground.setStrokeCap(Cap.ROUND);
		this.paintParameterBackground.setColor(0xAFEFEFEF);
		this.paintParameterBackground.setStrokeWidth(2);

		// set paint of parameter background setting
		this.paintParameterBackgroundCC = new Paint();
		this.paintParameterBackgroundCC.setAntiAlias(false);
		this.paintParameterBackgroundCC.setDither(false);
		this.paintParameterBackgroundCC.setStyle(Style.FILL_AND_STROKE);
		this.paintParameterBackgroundCC.setStrokeJoin(Join.ROUND);
		this.paintParameterBackgroundCC.setStrokeCap(Cap.ROUND);
		this.paintParameterBackgroundCC.setColor(0xCF00D699);
		this.paintParameterBackgroundCC.setStrokeWidth(2);

		// set paint of parameter word setting
		this.paintParameterWord = new Paint();
		this.paintParameterWord.setAntiAlias(true);
		this.paintParameterWord.setDither(true);
		this.paintParameterWord.setColor(0xFFFFFFFF);
		this.paintParameterWord.setStyle(Style.FILL_AND_STROKE);
		this.paintParameterWord.setStrokeJoin(Join.ROUND);
		this.paintParameterWord.setStrokeCap(Cap.SQUARE);
		this.paintParameterWord.setStrokeWidth(1);
		this.paintParameterWord.setTextSize(80);

		// set paint of setting area word setting
		this.paintSettingAreaWord = new Paint();
		this.paintSettingAreaWord.setAntiAlias(true);
		this.paintSettingAreaWord.setDither(true);
		this.paintSettingAreaWord.setColor(0xFFFFFF00);
		this.paintSettingAreaWord.setStyle(Style.FILL_AND_STROKE);
		this.paintSettingAreaWord.setStrokeJoin(Join.ROUND);
		this.paintSettingAreaWord.setStrokeCap(Cap.SQUARE);
		this.paintSettingAreaWord.setStrokeWidth(1);
		this.paintSettingAreaWord.setTextSize(50);

		// set paint of plus button background setting
		this.paintPlusButtonBackground = new Paint();
		this.paintPlusButtonBackground.setAntiAlias(false);
		this.paintPlusButtonBackground.setDither(false);
		this.paintPlusButtonBackground.setStyle(Style.FILL_AND_STROKE);
		this.paintPlusButtonBackground.setStrokeJoin(Join.ROUND);
		this.paintPlusButtonBackground.setStrokeCap(Cap.ROUND);
		this.paintPlusButtonBackground.setColor(0xCF00D699);
		this.paintPlusButtonBackground.setStrokeWidth(2);

		// set paint of mines button background setting
		this.paintMinesButtonBackground = new Paint();
		this.paintMinesButtonBackground.setAntiAlias(false);
		this.paintMinesButtonBackground.setDither(false);
		this.paintMinesButtonBackground.setStyle(Style.FILL_AND_STROKE);
		this.paintMinesButtonBackground.setStrokeJoin(Join.ROUND);
		this.paintMinesButtonBackground.setStrokeCap(Cap.ROUND);
		this.paintMinesButtonBackground.setColor(0x8FED1B3A);
		this.paintMinesButtonBackground.setStrokeWidth(2);

		// set paint of button side line
		this.paintButtonSideline = new Paint();
		this.paintButtonSideline.setAntiAlias(false);
		this.paintButtonSideline.setDither(false);
		this.paintButtonSideline.setStyle(Style.STROKE);
		this.paintButtonSideline.setStrokeJoin(Join.ROUND);
		this.paintButtonSideline.setStrokeCap(Cap.ROUND);
		this.paintButtonSideline.setColor(0xCFFFFF00);
		this.paintButtonSideline.setStrokeWidth(6);

		// set paint of compare side line
		this.paintCompareSideline = new Paint();
		this.paintCompareSideline.setAntiAlias(false);
		this.paintCompareSideline.setDither(false);
		this.paintCompareSideline.setStyle(Style.STROKE);
		this.paintCompareSideline.setStrokeJoin(Join.ROUND);
		this.paintCompareSideline.setStrokeCap(Cap.ROUND);
		this.paintCompareSideline.setColor(0xFFFF0000);
		this.paintCompareSideline.setStrokeWidth(8);
	}

	/**
	 * Repaints the whole bitmap from black on each call and then copies it to the canvas at the
	 * origin.
	 */
	@Override
	public void onDraw(Canvas c) {
		// redraw background
		this.bitmapCanvas.drawColor(Color.BLACK);
		// draw things
		drawTitle();
		drawParameter();
		drawSettingArea();

		c.drawBitmap(bitmap, 0, 0, null);
	}

	/**
	 * The calibration button covers the left eighth of the title bar, matching hit area 2 in
	 * getSettingButtonIndex, and the calibration count text follows it.
	 */
	private void drawTitle() {
		// draw title background
		bitmapCanvas.drawRect(0, 0, monitorWidth, titleHeight,
				paintTitleBackground);
		bitmapCanvas.drawText(
				Title,
				monitorWidth * 4.0f / 8,
				monitorHeight * 2.0f / 24,
				this.paintTitleWord);
		bitmapCanvas.drawRect(5, 5, monitorWidth / 8, titleHeight,
				this.paintPlusButtonBackground);
		bitmapCanvas.drawRect(5, 5, monitorWidth / 8, titleHeight,
				this.paintButtonSideline);
		bitmapCanvas.drawText(Calibration, 40, monitorHeight * 2.0f / 24,
				this.paintParameterWord);
		bitmapCanvas.drawText(statusCommentCalibration + CalibrationCount +" 次", monitorWidth / 8 + 30,
				 titleHeight - 30, this.paintParameterWord);
	}

	/**
	 * Cell geometry here must match getButtonIndex, or taps would land on the wrong cell. Each
	 * cell is parameterHeight / btnRow high and monitorWidth / btnCol wide, inset 5 pixels on its
	 * top and left sides.
	 */
	private void drawParameter() {
		// draw parameter background each others
		float leftEdge =  0;
		float topEdge = titleHeight;
		float deltaX = 5;
		float deltaY = 5;
		float boxHeightSize = this.parameterHeight / this.btnRow;
		float boxWidthSize = this.monitorWidth / this.btnCol;

		for (int i = 0; i < btnRow; i++) {
			for (int j = 0; j < btnCol; j++) {
				float left = j * boxWidthSize + leftEdge + deltaX;
				float top = i * boxHeightSize + topEdge + deltaY;
				float right = left + boxWidthSize - deltaX;
				float bottom = top + boxHeightSize - deltaY;
				int index = i * btnCol + j;
				int color = this.getcolor[index];
				// Set for each cell and reset to white below for the label, so one cell's fill
				// color never carries over to the next.
				this.paintParameterBackground.setColor(color);
				
				// In compare mode a picked cell gets the red outline instead of the yellow one;
				// the outline is drawn before the fill, which is painted over it.
				if (this.status == this.STATUS_COMPARE) {
					if (this.compareBtn[index] == 1) {
						this.bitmapCanvas.drawRect(left, top, right, bottom,
								this.paintCompareSideline);
					} else
						this.bitmapCanvas.drawRect(left, top, right, bottom,
								this.paintButtonSideline);
					
				} else {
					this.bitmapCanvas.drawRect(left, top, right, bottom,
							this.paintButtonSideline);
				}

				this.bitmapCanvas.drawRect(left, top, right, bottom,
						this.paintParameterBackground);
				this.paintParameterBackground.setColor(Color.WHITE);
				this.paintParameterBackground.setTextSize(60);

				// Empty cells get no label. The mask drops alpha, so 0xFF12AB34 prints as #12AB34.
				if (color != 0) {
					final String colorText = String.format("#%06X", (0xFFFFFF & color));
					this.bitmapCanvas.drawText(colorText, left, top + 60,
							this.paintParameterBackground);
				}
			}
		}
	}

	/**
	 * Bottom bar layout: the mode button on the left eighth, hint text for the current mode, and
	 * the clear button on the right eighth. These rectangles must agree with
	 * getSettingButtonIndex.
	 */
	private void drawSettingArea() {
		this.bitmapCanvas.drawRect(0, monitorHeight - settingHeight,
				monitorWidth, monitorHeight, this.paintTitleBackground);

		this.bitmapCanvas.drawRect(5, monitorHeight - settingHeight + 5,
				monitorWidth / 8, monitorHeight - 5,
				this.paintPlusButtonBackground);
		this.bitmapCanvas.drawRect(5, monitorHeight - settingHeight + 5,
				monitorWidth / 8, monitorHeight - 5, this.paintButtonSideline);
		this.bitmapCanvas.drawText(this.statusTitle[this.status], 40,
				monitorHeight - settingHeight / 2 + 40, this.paintParameterWord);
		this.bitmapCanvas.drawText(this.statusComment[this.status], monitorWidth / 8 + 40,
				 monitorHeight - settingHeight / 2 + 40, this.paintParameterWord);

		this.bitmapCanvas.drawRect(monitorWidth - monitorWidth / 8 + 5,
				monitorHeight - settingHeight + 5, monitorWidth - 5,
				monitorHeight - 5, this.paintMinesButtonBackground);
		this.bitmapCanvas.drawRect(monitorWidth - monitorWidth / 8 + 5,
				monitorHeight - settingHeight + 5, monitorWidth - 5,
				monitorHeight - 5, this.paintButtonSideline);
		this.bitmapCanvas.drawText(this.clearTitle, monitorWidth - monitorWidth
				/ 8 + 5 + 40, monitorHeight - settingHeight / 2 + 40,
				this.paintParameterWord);

	}
	
	//if touch, get color at the moment
	//如果點到，立即取得顏色
	  public class timerTask extends TimerTask {
		  /**
		   * Captures into the cell under the last stored touch point. postInvalidate is used
		   * because a TimerTask runs on the timer's own thread, not on the UI thread.
		   */
		  @Override
		  public void run() {
			  getButtonColor(getButtonIndex(x,y));
			  postInvalidate();
			  Log.e("ColorView", "timerTask");
		  }
	  }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Coordinates are stored on every event for the timer task, but only ACTION_DOWN acts on
		// them.
		y = event.getY();
		x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch = true;
			// Bar buttons take priority; after one of them is handled, the grid is not checked.
			int temp_setting = getSettingButtonIndex(x,y);
			if(temp_setting != -1){
				if(temp_setting == 0)
					changeStatus();
				else if(temp_setting == 1){
					// Clears in place and saves, so the grid and the stored data both become
					// empty; compare selections are left as they are.
					for(int i = 0; i < this.getcolor.length; i++){
					this.getcolor[i] = 0;
					}
					saveArray(this.getcolor, "getcolor", mContext);
				}
				else if(temp_setting == 2){
					//校正
					Log.e("ColorView", "校正");
					// Only sets the shared flag and increments the counter shown in the title bar.
					BLEControlActivity.Calibration = true;
					CalibrationCount +=1 ;
				
				}
				postInvalidate();
				break;
			}
			else{
			int temp = getButtonIndex(x, y);
			if (temp != -1) {
				switch (this.status) {
				case STATUS_CAPTURE:
					getButtonColor(temp);
					postInvalidate();
					break;
				case STATUS_INFORMATION:
					// A value of 0 means nothing has been captured for this cell yet.
					if (getcolor[temp] == 0) {
						Toast.makeText(this.mContext, "無顏色資訊，請先抓取", Toast.LENGTH_SHORT).show();
					} else {
						// using color dialog
						HSVColorPickerDialog cpd = new HSVColorPickerDialog(mContext,
							getcolor[temp],
							new HSVColorPickerDialog.OnColorSelectedListener() {
								@Override
								public void colorSelected(Integer color) {
									// nothing to do
								}
							});
						cpd.show();
					}
					break;
				case STATUS_COMPARE:
					if (getcolor[temp] == 0) {
						Toast.makeText(this.mContext, "無顏色資訊，請先抓取", Toast.LENGTH_SHORT).show();
					} else {
						// compareBtnNum is 0 or 1 here because it resets on reaching 2. Tapping
						// the same cell twice compares a color with itself, which gives 100.
						this.compareColor[this.compareBtnNum++] = getcolor[temp];
						this.compareBtn[temp] = 1;

						if (this.compareBtnNum == 2) {
							this.compareBtnNum = 0;

							// Selection flags are cleared before the dialog opens, so the next
							// redraw shows no red frames.
							for (int m = 0; m < this.compareBtn.length; m++)
								this.compareBtn[m] = 0;

							final Dialog d = new Dialog(this.mContext);
							d.setContentView(R.layout.color_compare);
							// The title is the compare mode label, since status is STATUS_COMPARE
							// on this path.
							d.setTitle(this.statusTitle[status]);

							TextView tv1 = (TextView) d.findViewById(R.id.textView1);
							TextView tv2 = (TextView) d.findViewById(R.id.textView2);
							TextView tv3 = (TextView) d.findViewById(R.id.textView3);

							int color1 = this.compareColor[0];
							tv1.setBackgroundColor(color1);
							tv1.setText(String.format("#%06X", (0xFFFFFF & color1)));

							int color2 = this.compareColor[1];
							tv2.setBackgroundColor(color2);
							tv2.setText(String.format("#%06X", (0xFFFFFF & color2)));

							int result = colorCompare(color1, color2);
							tv3.setText(String.format("相似度: %d%%", result));

							d.show();
						}
						postInvalidate();
					}
					break;
				default:
					break;
				}
			}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touch)
				touch = false;
			break;
		// Without a move in between, up and cancel are consumed here; otherwise they reach the
		// base class.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (touch)
				return true;
			break;
		default:
			return true;
		}
		return super.onTouchEvent(event);
	}

	public int getbouttom() {
		return this.bottomnum;
	}

	/**
	 * Stores the length under name_size and each element under name_index in the private
	 * catchedColor preferences file. commit writes synchronously and reports whether the write
	 * succeeded.
	 */
	public boolean saveArray(int array[], String arrayName, Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("catchedColor", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(arrayName + "_size", array.length);

		for (int i = 0; i < array.length; i++) {
			editor.putInt(arrayName + "_" + i, array[i]);
		}

		return editor.commit();
	}

	/**
	 * Zeroes the passed array in place as well as its stored copy.
	 */
	public boolean clearArray(int array[], String arrayName, Context mContext) {

		SharedPreferences prefs = mContext.getSharedPreferences("catchedColor", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(arrayName + "_size", array.length);

		for (int i = 0; i < array.length; i++) {
			array[i] = 0;
			editor.putInt(arrayName + "_" + i, array[i]);
		}

		return editor.commit();
	}

	/**
	 * When no size was saved, returns zeros sized from getcolor. Otherwise returns an array of the
	 * saved length, with any missing entry read as 0.
	 */
	public int[] loadArray(String arrayName, Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				"catchedColor", 0);
		int size = prefs.getInt(arrayName + "_size", 0);
		if (size == 0) {
			int[] array = new int[this.getcolor.length];
			for (int i = 0; i < array.length; i++) {
				array[i] = 0;
			}
			return array;
		} else {
			int array[] = new int[size];
			for (int i = 0; i < size; i++) {
				array[i] = prefs.getInt(arrayName + "_" + i, 0);
			}
			return array;
		}
	}

	/**
	 * Returns the grid index under the touch, or -1. The row is found first and then the column
	 * within it. For example, a width of 1000 gives 200-pixel columns, so column 1 spans x 205 to
	 * 400, and x 202 falls in the 5-pixel gap and returns -1.
	 */
	private int getButtonIndex(float touchX, float touchY) {
		int temp = -1;
		float leftEdge = 0;
		float topEdge = titleHeight;
		float deltaX = 5;
		float deltaY = 5;
		float boxHeightSize = this.parameterHeight / this.btnRow;
		float boxWidthSize = this.monitorWidth / this.btnCol;

		for (int i = 0; i < btnRow; i++) {
			float top = i * boxHeightSize + topEdge + deltaY;
			float bottom = top + boxHeightSize - deltaY;

			if (touchY >= top && touchY <= bottom) {
				for (int j = 0; j < btnCol; j++) {
					float left = j * boxWidthSize + leftEdge + deltaX;
					float right = left + boxWidthSize - deltaX;

					if (touchX >= left && touchX <= right) {
						if (touchY >= top && touchY <= bottom) {
							temp = i * btnCol + j;
							break;
						}
					}
				}

			}

			if (temp != -1)
				break;
		}

		return temp;
	}

	private void getButtonColor(int index) {
		// Storing and saving happen together, so the preferences match the grid after each
		// capture.
		this.getcolor[index] = receiveData();
		// 取得顏色存取至SharedPreferences
		saveArray(this.getcolor, "getcolor", mContext);
	}
	// Button 0 切換狀態 1 清除 2 校正
	private int getSettingButtonIndex(float touchX, float touchY) {
		// Returns 0 for the mode button, 1 for clear, 2 for calibration and -1 otherwise. The hit
		// areas mirror the rectangles in drawSettingArea and drawTitle, except that the mode and
		// calibration areas start at x 0 instead of 5. The calibration area runs from y 0 to
		// titleHeight.
		float leftEdge1 = 0;
		float topEdge = monitorHeight - settingHeight + 5;
		float deltaX = 5;
		float deltaY2 = monitorHeight - 5;
		float boxWidthSize = monitorWidth/8;
		//status button
		if (touchX >= leftEdge1 && touchX<= boxWidthSize && touchY >= topEdge && touchY <= deltaY2)
		{
			return 0;
		}
		//清除
		float leftEdge2 = monitorWidth - boxWidthSize + deltaX;
		 if(touchX >= leftEdge2 && touchX <= monitorWidth - deltaX && touchY >= topEdge && touchY <= deltaY2){
			 return 1;
		}
		 //校正
		 if(touchX >= leftEdge1 && touchX <= boxWidthSize && touchY >= 0 && touchY <= titleHeight){
			 return 2;
		 }
		return -1;
	}
	
	private void changeStatus() {
		// Steps from capture to information to compare and back to capture; compareBtn and
		// compareBtnNum keep their values across the switch.
		this.status++;
		this.status %= this.statusTitle.length;
	}

	public int receiveData() {
		int color = 0;
		// Reads the latest color value from DataTransform while holding the DataFormat lock, and
		// returns 0 if the read throws NumberFormatException.
		synchronized (DataFormat.synLockXYZDataArray) {
			try {
				color = DataTransform.color;
				Log.d("color=", String.valueOf(color));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return color;
	}

	/* 各色彩分量為0-255 */
	public int colorCompare(int A, int B) {
		// Only the low 24 bits count, so alpha is ignored.
		int r1 = (A >> 16) & 0xFF;
		int g1 = (A >> 8) & 0xFF;
		int b1 = (A) & 0xFF;

		int r2 = (B >> 16) & 0xFF;
		int g2 = (B >> 8) & 0xFF;
		int b2 = (B) & 0xFF;

		float dif = Math.abs(r1 - r2) + Math.abs(g1 - g2) + Math
				.abs(b1 - b2);
		// The similarity is 100 minus the summed per-channel difference as a percentage of 765,
		// the largest possible sum. For example, pure red against pure green differs by 510,
		// giving 100 - 66.7, which rounds to 33.
		float result = 100 - dif / 765 * 100;

		return Math.round(result);
	}

	private void setParameterValue(int receivedata) {
	}
}
