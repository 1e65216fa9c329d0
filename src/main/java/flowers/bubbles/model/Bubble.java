package flowers.bubbles.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalletix.flowerslivewallpaper.R;

import java.util.Random;

/**
 * One flower of the wallpaper: its picture at its size and its place on the screen. The engine
 * sets the context and the screen size before it makes any flower.
 */
public class Bubble {

	public static Context context;
	public static int screenWidth;
	public static int screenHeight;
	public static Random random = new Random();

	public Bitmap bitmap;
	public int x;
	public int y;

	public Bubble(int width, int height) {
		bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.flower), width, height, true);
		x = random.nextInt(screenWidth);
		y = random.nextInt(screenHeight);
	}

	// just off the left edge, so the flower comes in from the left
	public int offLeft() {
		return -bitmap.getWidth();
	}

	public int offRight() {
		return screenWidth;
	}

	public int offTop() {
		return -bitmap.getHeight();
	}

	public int offBottom() {
		return screenHeight;
	}
}
