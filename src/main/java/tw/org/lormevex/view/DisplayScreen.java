package tw.org.lormevex.view;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Screen size and the scale from the 720-pixel-wide design the screens position their views in.
 */
public class DisplayScreen {

	/** Width the layouts' pixel positions were designed for. */
	public static final int DESIGN_WIDTH = 720;

	public static int vWidth = DESIGN_WIDTH;
	public static int vHeight;
	/** vWidth / DESIGN_WIDTH: 1 on a 720-pixel-wide screen, 1.5 on a 1080 one. */
	public static float time = 1f;

	/**
	 * Reads the screen size of this activity and updates vWidth, vHeight and time.
	 */
	public static void DisplayScreen(Activity activity) {
		if (activity == null) return;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (dm.widthPixels <= 0) return;
		vWidth = dm.widthPixels;
		vHeight = dm.heightPixels;
		time = vWidth / (float) DESIGN_WIDTH;
	}

	/**
	 * Measures the image view at the natural size of its picture; read the result with
	 * getMeasuredWidth/getMeasuredHeight.
	 */
	public static View mRawImageSize(ImageView view) {
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
		return view;
	}

	/**
	 * Sizes the image view to a design size (in 720-wide pixels) scaled to this screen.
	 */
	public static void mImageViewSize(ImageView view, int width, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(0, 0);
		}
		params.width = (int) (width * time);
		params.height = (int) (height * time);
		view.setLayoutParams(params);
	}
}
