package tw.org.lormevex.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tw.org.lormevex.dataManage.DataTransform;

/**
 * Draws the board as a coloured box turned to its orientation. The decoders hand each motion
 * reading to setSensorValues; roll and pitch come from the accelerometer, the heading from the
 * tilt-compensated magnetometer.
 */
public class MyGLRenderer implements GLSurfaceView.Renderer {

	/** While set, the box is drawn relative to the orientation taken when DataTransform.initStatus was set. */
	public static boolean init = false;

	/** Orientation in degrees, and the one taken as zero. */
	private static volatile float roll, pitch, yaw;
	private static float roll0, pitch0, yaw0;

	// a flat box: 2 wide, 0.3 high, 1.4 deep; four corners per face so each face has one colour
	private static final float X = 1.0f, Y = 0.15f, Z = 0.7f;
	private static final float[] VERTICES = {
			-X, -Y,  Z,   X, -Y,  Z,   X,  Y,  Z,  -X,  Y,  Z, // front
			-X, -Y, -Z,  -X,  Y, -Z,   X,  Y, -Z,   X, -Y, -Z, // back
			-X,  Y, -Z,  -X,  Y,  Z,   X,  Y,  Z,   X,  Y, -Z, // top
			-X, -Y, -Z,   X, -Y, -Z,   X, -Y,  Z,  -X, -Y,  Z, // bottom
			 X, -Y, -Z,   X,  Y, -Z,   X,  Y,  Z,   X, -Y,  Z, // right
			-X, -Y, -Z,  -X, -Y,  Z,  -X,  Y,  Z,  -X,  Y, -Z, // left
	};
	private static final float[][] FACE_COLORS = {
			{ 1.0f, 0.5f, 0.0f, 1 }, { 0.6f, 0.3f, 0.0f, 1 }, { 0.1f, 0.6f, 1.0f, 1 },
			{ 0.0f, 0.3f, 0.5f, 1 }, { 0.2f, 0.8f, 0.2f, 1 }, { 0.1f, 0.4f, 0.1f, 1 } };

	private final FloatBuffer vertexBuffer;
	private final FloatBuffer colorBuffer;
	private final ShortBuffer indexBuffer;

	public MyGLRenderer(Context context) {
		vertexBuffer = floatBuffer(VERTICES);
		float[] colors = new float[24 * 4];
		for (int v = 0; v < 24; v++) {
			System.arraycopy(FACE_COLORS[v / 4], 0, colors, v * 4, 4);
		}
		colorBuffer = floatBuffer(colors);
		short[] indices = new short[36];
		for (int face = 0; face < 6; face++) {
			short first = (short) (face * 4);
			short[] quad = { first, (short) (first + 1), (short) (first + 2), first, (short) (first + 2), (short) (first + 3) };
			System.arraycopy(quad, 0, indices, face * 6, 6);
		}
		indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		indexBuffer.put(indices).position(0);
	}

	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	/**
	 * One motion reading: gyro x,y,z (°/s), acc x,y,z (g), mag x,y,z (gauss). If
	 * DataTransform.initStatus is set, this orientation becomes the zero and the flag is cleared.
	 */
	public static void setSensorValues(float[] values) {
		if (values == null || values.length < 9) return;
		double ax = values[3], ay = values[4], az = values[5];
		double mx = values[6], my = values[7], mz = values[8];
		double r = Math.atan2(ay, az);
		double p = Math.atan2(-ax, Math.sqrt(ay * ay + az * az));
		double xh = mx * Math.cos(p) + my * Math.sin(r) * Math.sin(p) + mz * Math.cos(r) * Math.sin(p);
		double yh = my * Math.cos(r) - mz * Math.sin(r);
		roll = (float) Math.toDegrees(r);
		pitch = (float) Math.toDegrees(p);
		yaw = (float) Math.toDegrees(Math.atan2(-yh, xh));
		if (DataTransform.initStatus) {
			roll0 = roll;
			pitch0 = pitch;
			yaw0 = yaw;
			DataTransform.initStatus = false;
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0f, 0f, 0f, 0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_DITHER);
		gl.glShadeModel(GL10.GL_SMOOTH);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, 45f, height == 0 ? 1f : (float) width / height, 0.1f, 100f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();
		gl.glTranslatef(0f, 0f, -5f);
		gl.glRotatef(20f, 1f, 0f, 0f); // look at the board slightly from above
		float r = roll, p = pitch, y = yaw;
		if (init) {
			r -= roll0;
			p -= pitch0;
			y -= yaw0;
		}
		// board x to the right, board z up, board y into the screen
		gl.glRotatef(y, 0f, 1f, 0f);
		gl.glRotatef(p, 0f, 0f, -1f);
		gl.glRotatef(r, 1f, 0f, 0f);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, 36, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
