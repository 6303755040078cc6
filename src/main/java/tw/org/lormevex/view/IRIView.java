/*
 * Renders a grid of infrared sensor readings as colored squares, both on screen and into a shared
 * bitmap that can be saved as an image. Each onDraw pass reads the current frame either from
 * IRIViewActivity_3.piexls, when the BLE protocol is active, or from row viewCount of
 * DataTransform.iriPixels otherwise. In temperature mode the pass first finds the frame's nonzero
 * minimum and maximum, turns them into displayed temperatures and scales every reading onto a hue
 * range. Otherwise fixed steps of 10 raw units pick the hue. Most fields are static, so every
 * instance shares the bitmap, cell size and save flag, and setViewCount or a true startStatus
 * makes the next draw write a JPEG.
 */
package tw.org.lormevex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.control_activity.MainTabActivity;
import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.dataManage.MorSensorParameter;
import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.morsensor_3.IRIViewActivity_3;

/**
 * Custom view whose cell geometry and output bitmap live in static fields, so the most recently
 * constructed instance sets them for all instances.
 */
public class IRIView extends View {
    private static final String TAG = "IRIView";

    int color;
    float mhue = 0.0f;
    /**
     * Side length in pixels of one drawn cell, set by the constructor from the image-width
     * dimension divided by 80 columns.
     */
    public static float pixel;
    /**
     * Raw reading units per hue step in temperature mode, recomputed each draw from the frame's
     * range and never left at 0.
     */
    public static int resolution = 8;
    /**
     * Temperatures converted from the last frame's nonzero extremes; they are written by onDraw
     * and shown in text views.
     */
    public static float max, min;
    /**
     * Rectangle of the cell being drawn; onDraw resets these before walking the frame.
     */
    static float left = 0.0f;
    static float top = 0.0f;
    static float right = pixel;
    static float bottom = right;
    public static Bitmap bitmap;
    private static Context context;
    /**
     * When true, the next onDraw saves the bitmap to Pictures and clears the flag, so each request
     * gives one save.
     */
    public static boolean startStatus;
    /**
     * Row of DataTransform.iriPixels and of MainTabActivity.tv_List_IRI used outside BLE mode.
     */
    private static int viewCount = 100;
    private static boolean wifiProtocal = false;
    /**
     * Shared HSV triple with saturation and value fixed at 1; only the hue slot is overwritten
     * before each color conversion.
     */
    static float[] hsv = new float[] {0.0f, 1.0f, 1.0f};
    /**
     * Pattern for saved file names, for example a save at 14:05:09 gives a name ending in _140509.
     */
    static SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
    static Date date;
    /**
     * Canvas wrapping the shared bitmap; it is rebuilt each draw so that every cell drawn on
     * screen is mirrored into the bitmap.
     */
    Canvas canvas2;

    public IRIView(Context context) {
        super(context);
        IRIView.context = context;
        // Temperature mode shrinks the cell by the 0.848484 factor; both branches split the width
        // over 80 columns.
        if (MorSensorParameter.iriTemperatureVersion) {
            pixel = context.getResources().getDimension(R.dimen.iri_image_width) * 0.848484f / 80f;
        } else {
            pixel = context.getResources().getDimension(R.dimen.iri_image_width) / 80f;
        }
        // Bitmap holds 80 by 60 cells at the current cell size, and it replaces any bitmap made by
        // an earlier instance.
        bitmap = Bitmap.createBitmap((int)(pixel * 80f), (int)(pixel * 60f), Bitmap.Config.ARGB_8888);
    }


    /**
     * Requests a save on the next draw and selects the frame row and label row; wifiProtocal is
     * only logged afterwards.
     */
    public static void setViewCount(int vc) {
        startStatus = true;
        wifiProtocal = true;
        viewCount = vc;
    }

    /**
     * Returns false without writing if the public Pictures folder does not exist. The file name
     * comes from the "yyyyMMdd_HHmmss" pattern, which FAT storage accepts, and two saves in the
     * same second share a name.
     */
    private static boolean saveToPictureFolder() {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Log.d(">>>", "Pictures Folder path: " + path.getAbsolutePath());
        if (path.exists()) {
            date = new Date(System.currentTimeMillis());
            // The name is taken from the current time; the separately stored date field is not
            // used in the name.
            String dateString = formatter.format(new Date());
            File bmp = new File(path, "Thermal_" + dateString + ".jpg");

            return saveBitmap(bitmap, bmp);
        }
        return false;
    }

    /**
     * Returns true only if compressing succeeds and opening, compressing and flushing throw
     * nothing. The stream is closed in every case, and a failure to close is only printed.
     */
    private static boolean saveBitmap(Bitmap bitmap, File bmp) {
        if (bitmap == null || bmp == null)
            return false;

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(bmp);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG,80,fileOutputStream))
                return false;
            fileOutputStream.flush();
            // Broadcasting the new file lets the media scanner index it so that it appears in the
            // gallery; this runs only after a successful compress and flush.
            scanGallery(context, bmp);
            Log.d(">>>", "bmp path: " + bmp.getAbsolutePath());
            return true;
        } catch (Exception e){
            Log.e(">>>", "save bitmap failed!");
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Needs the context stored by the constructor, so an instance must have been built before any
     * save.
     */
    private static void scanGallery(Context context, File  bmp) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(bmp));
        context.sendBroadcast(mediaScanIntent);
    }


    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas2 = null;
        // A fresh canvas over the shared bitmap is made on each draw, so it always targets the
        // bitmap the latest constructor created.
        canvas2 = new Canvas(bitmap);
        Log.i(TAG, "onDraw()");
        Log.i(TAG, "onDraw() startStatus:" + startStatus);
        Paint mPaint = new Paint();

        mPaint.setStyle(Paint.Style.FILL);
        left = 0.0f;
        top = 0.0f;
        right = pixel;
        bottom = right;
        // Sentinels for the frame's nonzero extremes; if every reading is zero they stay at
        // 1000000 and 0.
        int iri_max = 0, iri_min = 1000000;

        if (MorSensorParameter.iriTemperatureVersion) {

            // First pass finds the extremes; readings of exactly 0 are skipped, so they cannot
            // drag the minimum down.
            for (int i = 0; i < DataTransform.IRI_PIXEL_COUNT; i++) {
                if (BLEControlActivity.protocol == BLEControlActivity.PROTOCOL_BLE) {
                    if (IRIViewActivity_3.piexls[i] != 0) {
                        if (IRIViewActivity_3.piexls[i] < iri_min) {
                            iri_min = IRIViewActivity_3.piexls[i];
                        }
                        if (IRIViewActivity_3.piexls[i] > iri_max) {
                            iri_max = IRIViewActivity_3.piexls[i];
                        }
                    }
                } else {
                    if (DataTransform.iriPixels[viewCount][i] != 0) {
                        if (DataTransform.iriPixels[viewCount][i] < iri_min) {
                            iri_min = (int) DataTransform.iriPixels[viewCount][i];
                        }
                        if (DataTransform.iriPixels[viewCount][i] > iri_max) {
                            iri_max = (int) DataTransform.iriPixels[viewCount][i];
                        }
                    }
                }
            }

            // Integer division drops the last two digits before conversion, for example 31560
            // becomes 315.
            int max = iri_max / 100, min = iri_min/100;

            // The camera temperature band picks one of ten quadratic coefficient sets, and the
            // same set converts both extremes.
            if(DataTransform.tCameraTemp <= 23) {
                IRIView.max = -0.0195f * max * max + 5.9459f * max - 330.40f;
                IRIView.min = -0.0195f * min * min + 5.9459f * min - 330.40f;
            }
            else if(DataTransform.tCameraTemp <= 25) {
                IRIView.max = -0.0223f * max * max + 6.4293f * max - 350.06f;
                IRIView.min = -0.0223f * min * min + 6.4293f * min - 350.06f;
            }
            else if(DataTransform.tCameraTemp <= 27) {
                IRIView.max = -0.026f * max * max + 7.1233f * max - 380.77f;
                IRIView.min = -0.026f * min * min + 7.1233f * min - 380.77f;
            }
            else if(DataTransform.tCameraTemp <= 29) {
                IRIView.max = -0.0287f * max * max + 7.6323f * max - 403.27f;
                IRIView.min = -0.0287f * min * min + 7.6323f * min - 403.27f;
            }
            else if(DataTransform.tCameraTemp <= 30.5) {
                IRIView.max = -0.02f * max * max + 6.048f * max - 330.16f;
                IRIView.min = -0.02f * min * min + 6.048f * min - 330.16f;
            }
            else if(DataTransform.tCameraTemp <= 31.5) {
                IRIView.max = -0.0188f * max * max + 5.8477f * max - 320.58f;
                IRIView.min = -0.0188f * min * min + 5.8477f * min - 320.58f;
            }
            else if(DataTransform.tCameraTemp <= 32.5) {
                IRIView.max = -0.0228f * max * max + 6.5521f * max - 350.86f;
                IRIView.min = -0.0228f * min * min + 6.5521f * min - 350.86f;
            }
            else if(DataTransform.tCameraTemp <= 33.5) {
                IRIView.max = -0.0286f * max * max + 7.578f * max - 395.53f;
                IRIView.min = -0.0286f * min * min + 7.578f * min - 395.53f;
            }
            else if(DataTransform.tCameraTemp <= 34.5) {
                IRIView.max = -0.0265f * max * max + 7.2414f * max - 381.49f;
                IRIView.min = -0.0265f * min * min + 7.2414f * min - 381.49f;
            }
            else if(DataTransform.tCameraTemp > 34.5) {
                IRIView.max = -0.0261f * max * max + 7.1264f * max - 373.33f;
                IRIView.min = -0.0261f * min * min + 7.1264f * min - 373.33f;
            }

            // Labels show the temperature truncated to one decimal, for example 36.78 becomes
            // (int)367.8 = 367, then 36.7.
            if (BLEControlActivity.protocol == BLEControlActivity.PROTOCOL_BLE) {
                IRIViewActivity_3.tv_max.setText("°C\n" + ((int)(IRIView.max * 10f)) / 10f);
                IRIViewActivity_3.tv_min.setText("" + ((int)(IRIView.min * 10f)) / 10f);
            } else {
                ((TextView) MainTabActivity.tv_List_IRI[viewCount].get(0)).setText("" + ((int)(IRIView.max * 10f)) / 10f);
                ((TextView) MainTabActivity.tv_List_IRI[viewCount].get(1)).setText("" + ((int)(IRIView.min * 10f)) / 10f);
            }
            Log.d(TAG, "DataTransform.tCameraTemp:" + DataTransform.tCameraTemp +
                    "\nMax:" + IRIView.max + "   Min:" + IRIView.min +
                    "\niri_max:" + iri_max + "   iri_min:" + iri_min);

            // With extremes 29000 and 31560, resolution is 2560 / 256 = 10; a range under 256
            // gives 0, which is raised to 1 so the division below never fails.
            resolution = (iri_max - iri_min) / 256;
            if (resolution == 0) {
                resolution = 1;
            }
        }
        // Second pass colors and draws every cell; in temperature mode the range pass above must
        // run first, because iri_min and resolution feed the hue index.
        for (int i = 0; i < DataTransform.IRI_PIXEL_COUNT; i++) {
            if (MorSensorParameter.iriTemperatureVersion) {
                if (BLEControlActivity.protocol == BLEControlActivity.PROTOCOL_BLE) {
                    Log.d(TAG, "IRI Data:" + IRIViewActivity_3.piexls[i]);
                    // With min 29000 and resolution 10, a reading of 30000 gives index 100 and hue
                    // 156; zero readings give a negative index that newHue clamps.
                    mPaint.setColor(newHue((IRIViewActivity_3.piexls[i] - iri_min)/resolution));
                }
                else {
                    Log.d(TAG, "IRI Data:" + DataTransform.iriPixels[viewCount][i]);
                    mPaint.setColor(newHue((int)(DataTransform.iriPixels[viewCount][i] - iri_min)/resolution));
                }
            } else {
                if (BLEControlActivity.protocol == BLEControlActivity.PROTOCOL_BLE) {
                    // Without temperature mode, raw readings fall into steps of 10: at most 0 is
                    // black, 1 to 10 gives Hue(0), 55 gives Hue(5), and anything above 270 gives
                    // Hue(27).
                    if (IRIViewActivity_3.piexls[i] <= 0) {
                        mPaint.setColor(Color.BLACK);
                    } else if (IRIViewActivity_3.piexls[i] <= 10) {
                        mPaint.setColor(Hue(0));
                    } else if (IRIViewActivity_3.piexls[i] <= 20) {
                        mPaint.setColor(Hue(1));
                    } else if (IRIViewActivity_3.piexls[i] <= 30) {
                        mPaint.setColor(Hue(2));
                    } else if (IRIViewActivity_3.piexls[i] <= 40) {
                        mPaint.setColor(Hue(3));
                    } else if (IRIViewActivity_3.piexls[i] <= 50) {
                        mPaint.setColor(Hue(4));
                    } else if (IRIViewActivity_3.piexls[i] <= 60) {
                        mPaint.setColor(Hue(5));
                    } else if (IRIViewActivity_3.piexls[i] <= 70) {
                        mPaint.setColor(Hue(6));
                    } else if (IRIViewActivity_3.piexls[i] <= 80) {
                        mPaint.setColor(Hue(7));
                    } else if (IRIViewActivity_3.piexls[i] <= 90) {
                        mPaint.setColor(Hue(8));
                    } else if (IRIViewActivity_3.piexls[i] <= 100) {
                        mPaint.setColor(Hue(9));
                    } else if (IRIViewActivity_3.piexls[i] <= 110) {
                        mPaint.setColor(Hue(10));
                    } else if (IRIViewActivity_3.piexls[i] <= 120) {
                        mPaint.setColor(Hue(11));
                    } else if (IRIViewActivity_3.piexls[i] <= 130) {
                        mPaint.setColor(Hue(12));
                    } else if (IRIViewActivity_3.piexls[i] <= 140) {
                        mPaint.setColor(Hue(13));
                    } else if (IRIViewActivity_3.piexls[i] <= 150) {
                        mPaint.setColor(Hue(14));
                    } else if (IRIViewActivity_3.piexls[i] <= 160) {
                        mPaint.setColor(Hue(15));
                    } else if (IRIViewActivity_3.piexls[i] <= 170) {
                        mPaint.setColor(Hue(16));
                    } else if (IRIViewActivity_3.piexls[i] <= 180) {
                        mPaint.setColor(Hue(17));
                    } else if (IRIViewActivity_3.piexls[i] <= 190) {
                        mPaint.setColor(Hue(18));
                    } else if (IRIViewActivity_3.piexls[i] <= 200) {
                        mPaint.setColor(Hue(19));
                    } else if (IRIViewActivity_3.piexls[i] <= 210) {
                        mPaint.setColor(Hue(20));
                    } else if (IRIViewActivity_3.piexls[i] <= 220) {
                        mPaint.setColor(Hue(21));
                    } else if (IRIViewActivity_3.piexls[i] <= 230) {
                        mPaint.setColor(Hue(22));
                    } else if (IRIViewActivity_3.piexls[i] <= 240) {
                        mPaint.setColor(Hue(23));
                    } else if (IRIViewActivity_3.piexls[i] <= 250) {
                        mPaint.setColor(Hue(24));
                    } else if (IRIViewActivity_3.piexls[i] <= 260) {
                        mPaint.setColor(Hue(25));
                    } else if (IRIViewActivity_3.piexls[i] <= 270) {
                        mPaint.setColor(Hue(26));
                    } else if (IRIViewActivity_3.piexls[i] > 270) {
                        mPaint.setColor(Hue(27));
                    } else {
                        mPaint.setColor(Color.WHITE);
                    }
                } else {
                    if (DataTransform.iriPixels[viewCount][i] <= 0) {
                        mPaint.setColor(Color.BLACK);
                    } else if (DataTransform.iriPixels[viewCount][i] <= 10) {
                        mPaint.setColor(Hue(0));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 20) {
                        mPaint.setColor(Hue(1));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 30) {
                        mPaint.setColor(Hue(2));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 40) {
                        mPaint.setColor(Hue(3));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 50) {
                        mPaint.setColor(Hue(4));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 60) {
                        mPaint.setColor(Hue(5));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 70) {
                        mPaint.setColor(Hue(6));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 80) {
                        mPaint.setColor(Hue(7));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 90) {
                        mPaint.setColor(Hue(8));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 100) {
                        mPaint.setColor(Hue(9));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 110) {
                        mPaint.setColor(Hue(10));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 120) {
                        mPaint.setColor(Hue(11));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 130) {
                        mPaint.setColor(Hue(12));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 140) {
                        mPaint.setColor(Hue(13));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 150) {
                        mPaint.setColor(Hue(14));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 160) {
                        mPaint.setColor(Hue(15));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 170) {
                        mPaint.setColor(Hue(16));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 180) {
                        mPaint.setColor(Hue(17));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 190) {
                        mPaint.setColor(Hue(18));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 200) {
                        mPaint.setColor(Hue(19));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 210) {
                        mPaint.setColor(Hue(20));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 220) {
                        mPaint.setColor(Hue(21));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 230) {
                        mPaint.setColor(Hue(22));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 240) {
                        mPaint.setColor(Hue(23));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 250) {
                        mPaint.setColor(Hue(24));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 260) {
                        mPaint.setColor(Hue(25));
                    } else if (DataTransform.iriPixels[viewCount][i] <= 270) {
                        mPaint.setColor(Hue(26));
                    } else if (DataTransform.iriPixels[viewCount][i] > 270) {
                        mPaint.setColor(Hue(27));
                    } else {
                        mPaint.setColor(Color.WHITE);
                    }
                }
            }
            // 80 pixels per row; move to the start of the next row
            if (!(i == 0)) {
                // At i = 80 the cursor returns to column 0 of row 1, so reading i lands at column
                // i % 80 and row i / 80.
                if (i % 80 == 0) {
                    left = 0.0f;
                    top += pixel;
                    right = pixel;
                    bottom += pixel;
                }
            }


            // Each cell is drawn twice, once on the view's canvas and once into the bitmap, so the
            // saved image matches the screen.
            canvas.drawRect(left, top, right, bottom, mPaint);
            canvas2.drawRect(left, top, right, bottom, mPaint);
            left = left + pixel;
            right = right + pixel;
        }

        // Draws the shared bitmap back onto its own canvas at the origin.
        canvas2.drawBitmap(bitmap, 0, 0, null);


        // Saving happens here, after the bitmap holds the whole frame; a failed save shows a short
        // toast and the flag is still cleared.
        if (startStatus) {
            if (!saveToPictureFolder())
                Toast.makeText(context, "儲存 Bitmap 失敗", Toast.LENGTH_SHORT).show();
            startStatus = false;
        }
        Log.i(TAG, "onDraw() startStatus:" + startStatus + " wifiProtocal:" + wifiProtocal);
    }


    /**
     * Converts one raw reading with the same banded quadratics that onDraw applies to the
     * extremes; the reading is divided by 100 first.
     */
    @SuppressWarnings("unused")
    private float calculatorTemperature(int iriVaule) {
        float r = 0.0f;
        // Integer division, so 31599 and 31500 both become 315.
        int jx = iriVaule/100;
        if(DataTransform.tCameraTemp <= 23) {
            r = -0.0195f * jx * jx + 5.9459f * jx - 330.40f;
        }
        else if(DataTransform.tCameraTemp <= 25) {
            r = -0.0223f * jx * jx + 6.4293f * jx - 350.06f;
        }
        else if(DataTransform.tCameraTemp <= 27) {
            r = -0.026f * jx * jx + 7.1233f * jx - 380.77f;
        }
        else if(DataTransform.tCameraTemp <= 29) {
            r =  -0.0287f * jx * jx + 7.6323f * jx - 403.27f;
        }
        else if(DataTransform.tCameraTemp <= 30.5) {
            r =  -0.02f * jx * jx + 6.048f * jx - 330.16f;
        }
        else if(DataTransform.tCameraTemp <= 31.5) {
            r =  -0.0188f * jx * jx + 5.8477f * jx - 320.58f;
        }
        else if(DataTransform.tCameraTemp <= 32.5) {
            r =  -0.0228f * jx * jx + 6.5521f * jx - 350.86f;
        }
        else if(DataTransform.tCameraTemp <= 33.5) {
            r =  -0.0286f * jx * jx + 7.578f * jx - 395.53f;
        }
        else if(DataTransform.tCameraTemp <= 34.5) {
            r =  -0.0265f * jx * jx + 7.2414f * jx - 381.49f;
        }
        else if(DataTransform.tCameraTemp > 34.5) {
            r =  -0.0261f * jx * jx + 7.1264f * jx - 373.33f;
        }
        Log.d(TAG, "IRI temperature:" + r);
        return r;
    }

    /**
     * Maps a step index to a color by walking the hue down 12 degrees per step from 240; it also
     * updates the shared color, mhue and hsv fields.
     */
    private int Hue(int i) {
        // Index 20 gives hue 0, and index 27 gives -84, which wraps to 276.
        int hue = 240 - (12*i);
        if (hue < 0) {
            hue += 360;
            mhue = hue;
        } else
            mhue = hue;

        hsv[0] = mhue; // H
        color = Color.HSVToColor(hsv);
        return color;
    }

    /**
     * Clamps the index to 0..256 and reverses it, so the frame minimum gets hue 256 and the
     * maximum gets hue 0.
     */
    private int newHue(int i) {
        //for temperature gaging;
        if (i > 256) {
            mhue = 256;
        } else if (i < 0) {
            mhue = 0;
        } else
            mhue = i;

        // For example an index of 100 gives hue 156, and an index of 300 is clamped to 256, giving
        // hue 0.
        hsv[0] = 256 - mhue;
        color = Color.HSVToColor(hsv);
        return color;
    }

    /**
     * Writes the shared bitmap as a PNG under the app's external files path, where the PNG format
     * ignores the quality argument; failures are only logged.
     */
    public Bitmap canvasToBitmap() {
        try {
            File sddir = Environment.getExternalStorageDirectory();
            File file = new File (sddir.getAbsolutePath() + "/Android/data/tw.org.cic.morsensor_3/files/");
            if(!file.exists())
                file.mkdirs();

            // The file name carries IRIViewActivity_3.captureCount, so captures with the same
            // count share a file.
            FileOutputStream out = new FileOutputStream(sddir.getAbsolutePath() + "/Android/data/tw.org.cic.morsensor_3/files/Thermal_" + IRIViewActivity_3.captureCount + ".png", true);

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Log.d(TAG, "photo save finish.");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "viewToBitmap:" + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "viewToBitmap:" + e.toString());
        }

        // Returns the shared bitmap whether or not the write succeeded.
        return bitmap;
    }
}
