/*
 * Runs a live wallpaper that paints a chosen background image and animates a fixed set of bubble
 * sprites over it. The service hands out one engine, which reads speed, bubble count, direction
 * and background index from the default shared preferences at creation and again on every
 * preference change. A Handler-driven loop calls drawDirection, which picks one of five draw
 * routines. Each routine locks the surface canvas, paints the scaled background, moves and draws
 * bubbles through the Move helpers, posts the canvas and reposts itself after 10 ms while the
 * engine is visible. Touches shift the bubbles by speed-dependent amounts, and visibility and
 * surface callbacks start or stop the loop.
 */
package com.jalletix.flowerslivewallpaper;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import flowers.bubbles.model.Bubble;

import java.util.ArrayList;

/**
 * Supplies the wallpaper engine; the static wallpapers table holds the 22 background resource ids
 * that loadBackground indexes by the stored WALLPAPER value.
 */
public class LiveWallpaperService extends WallpaperService {

	// background wall papers list
	public static int wallpapers[] = { R.drawable.w01, R.drawable.w02,
			R.drawable.w03, R.drawable.w04, R.drawable.w05, R.drawable.w06,
			R.drawable.w07, R.drawable.w08, R.drawable.w09, R.drawable.w10,
			R.drawable.w11, R.drawable.w12, R.drawable.w13, R.drawable.w14,
			R.drawable.w15, R.drawable.w16, R.drawable.w17, R.drawable.w18,
			R.drawable.w19, R.drawable.w20, R.drawable.w21, R.drawable.w22 };

	public int frameOffset = 15;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public Engine onCreateEngine() {
		return new LiveWallpaperEngine();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Holds the animation state of one wallpaper instance and listens for preference changes, so
	 * new settings take effect on the next frame.
	 */
	public class LiveWallpaperEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Built with the engine, so drawTask runs on the looper of the thread that creates the
		 * engine; each draw routine removes any queued drawTask before queuing the next one.
		 */
		public final Handler handler = new Handler();
		/**
		 * The constructor fills this with 14 bubbles; draw loops read indices below bubbleCount
		 * and MoveBubbles touches indices 0 to 13, so bubbleCount must stay at most 14 and the
		 * list must not shrink.
		 */
		public ArrayList<Bubble> Bubbles = new ArrayList<Bubble>();

		public Bitmap backroundFile;
		/**
		 * Overwritten from preferences in onCreate; the value 8 only holds until then.
		 */
		public int bubbleCount = 8;
		/**
		 * One of "left", "top", "right" or "bottom"; any other string, such as the stored default
		 * "random", selects drawDiagonal.
		 */
		public String direction = "left";
		/**
		 * Pixels added per frame on each moving axis; onTouchEvent only reacts to the values 1, 3
		 * and 6.
		 */
		public int speed = 1;

		// preferences
		public SharedPreferences prefs;
		/**
		 * Cleared by onSurfaceDestroyed and set by onVisibilityChanged; draw routines only
		 * reschedule while it is true.
		 */
		public boolean visible = true;

		/**
		 * Sets the static context and screen size shared by every Bubble from the application
		 * display metrics, then builds the 14 bubbles in a fixed order, which MoveBubbles and
		 * drawDiagonal rely on by index.
		 */
		public LiveWallpaperEngine() {
			// Initialize the common details for all the bubbles
			Bubble.context = LiveWallpaperService.this;
			DisplayMetrics dm = LiveWallpaperService.this
					.getApplicationContext().getResources()
					.getDisplayMetrics();
			Bubble.screenWidth = dm.widthPixels;
			Bubble.screenHeight = dm.heightPixels;
			// Initialize the bubbles

			Bubbles.clear();
			Bubbles.add(new Bubble(60, 60));
			Bubbles.add(new Bubble(30, 30));
			Bubbles.add(new Bubble(40, 40));
			Bubbles.add(new Bubble(20, 20));

			Bubbles.add(new Bubble(60, 60));
			Bubbles.add(new Bubble(30, 30));
			Bubbles.add(new Bubble(40, 40));
			Bubbles.add(new Bubble(20, 20));

			Bubbles.add(new Bubble(40, 40));
			Bubbles.add(new Bubble(60, 60));
			Bubbles.add(new Bubble(30, 30));
			Bubbles.add(new Bubble(40, 40));
			Bubbles.add(new Bubble(20, 20));

			Bubbles.add(new Bubble(60, 60));

			// Placeholder background until onCreate calls loadBackground with the stored choice.
			backroundFile = BitmapFactory.decodeResource(getResources(),
					wallpapers[0]);
		}

		/**
		 * Steps the bubble down by speed until its y passes screenHeight, then moves it to a
		 * random x and the offTop position; with screenHeight 1920 and speed 3, y 1919 becomes
		 * 1922 and the next call relocates it. The bubble is drawn after the move in every case.
		 */
		public final void MoveDown(Canvas canvas, Bubble bubble) {
			if (bubble.y <= bubble.screenHeight) {
				bubble.y = bubble.y + speed;
			} else {
				// Position bubble randomly in horizontal axis and off screen in
				// vertical axis
				bubble.x = bubble.random.nextInt(bubble.screenWidth);
				bubble.y = bubble.offTop();
			}
			// Draw bubble
			canvas.drawBitmap(bubble.bitmap, bubble.x, bubble.y, null);
		}

		/**
		 * Mirror of MoveDown on the x axis: steps left while x is not negative, then re-enters
		 * from offRight at a random height.
		 */
		public final void MoveLeft(Canvas canvas, Bubble bubble) {

			if (bubble.x >= 0) {
				bubble.x = bubble.x - speed;
			} else {
				// Position bubble off screen in horizontal axis and randomly in
				// vertical axis
				bubble.x = bubble.offRight();
				bubble.y = bubble.random.nextInt(bubble.screenHeight);
			}
			// Draw bubble
			canvas.drawBitmap(bubble.bitmap, bubble.x, bubble.y, null);
		}

		/**
		 * Relocates only when the bubble is past both the left and the bottom edges; a bubble that
		 * crosses one edge first keeps moving diagonally until it has crossed the other.
		 */
		public final void MoveDownLeft(Canvas canvas, Bubble bubble) {

			if (bubble.x < 0 && bubble.y > bubble.screenHeight) {
				bubble.x = bubble.offRight();
				bubble.y = bubble.offTop();
			} else {
				bubble.x = bubble.x - speed;
				bubble.y = bubble.y + speed;
			}

			// Draw bubble
			canvas.drawBitmap(bubble.bitmap, bubble.x, bubble.y, null);
		}

		/**
		 * Same two-edge test as MoveDownLeft, for the left and top edges, restarting from offRight
		 * and offBottom.
		 */
		public final void MoveUpLeft(Canvas canvas, Bubble bubble) {

			if (bubble.x < 0 && bubble.y < 0) {
				bubble.x = bubble.offRight();
				bubble.y = bubble.offBottom();
			} else {
				bubble.x = bubble.x - speed;
				bubble.y = bubble.y - speed;
			}

			// Draw bubble
			canvas.drawBitmap(bubble.bitmap, bubble.x, bubble.y, null);
		}

		/**
		 * Steps right until x passes screenWidth, then re-enters from offLeft at a random height.
		 */
		public final void MoveRight(Canvas canvas, Bubble bubble) {
			if (bubble.x <= bubble.screenWidth) {
				bubble.x = bubble.x + speed;
			} else {
				// Position bubble off screen in horizontal axis and randomly in
				// vertical axis
				bubble.x = bubble.offLeft();
				bubble.y = bubble.random.nextInt(bubble.screenHeight);
			}
			// Draw bubble
			canvas.drawBitmap(bubble.bitmap, bubble.x, bubble.y, null);
		}

		/**
		 * Restarts from offLeft and offTop only once x exceeds screenWidth and y exceeds
		 * screenHeight together.
		 */
		public final void MoveDownRight(Canvas canvas, Bubble bubble) {
			if (bubble.x > bubble.screenWidth && bubble.y > bubble.screenHeight) {
				bubble.x = bubble.offLeft();
				bubble.y = bubble.offTop();
			} else {
				bubble.x = bubble.x + speed;
				bubble.y = bubble.y + speed;
			}

			// Draw bubble
			canvas.drawBitmap(bubble.bitmap, bubble.x, bubble.y, null);
		}

		/**
		 * Restarts from offLeft and offBottom only once x exceeds screenWidth and y is above the
		 * top edge together.
		 */
		public final void MoveUpRight(Canvas canvas, Bubble bubble) {

			if (bubble.x > bubble.screenWidth && bubble.y < 0) {
				bubble.x = bubble.offLeft();
				bubble.y = bubble.offBottom();
			} else {
				bubble.x = bubble.x + speed;
				bubble.y = bubble.y - speed;
			}

			// Draw bubble
			canvas.drawBitmap(bubble.bitmap, bubble.x, bubble.y, null);
		}

		/**
		 * Steps up while y is not negative, then re-enters from offBottom at a random x.
		 */
		public final void MoveUp(Canvas canvas, Bubble bubble) {
			if (bubble.y >= 0) {
				bubble.y = bubble.y - speed;
			} else {
				// Position bubble randomly in horizontal axis and off screen in
				// vertical axis
				bubble.x = bubble.random.nextInt(bubble.screenWidth);
				bubble.y = bubble.offBottom();
			}
			// Draw bubble
			canvas.drawBitmap(bubble.bitmap, bubble.x, bubble.y, null);
		}

		/**
		 * Nudges all 14 bubbles by touch-driven amounts without drawing; the next frame's Move
		 * call paints them and wraps any that left the screen. Only bubble 0 is range-checked
		 * here. The others shift in fixed directions, with speed3 on some y axes and speed2 on the
		 * x axes of bubbles 12 and 13.
		 */
		public void MoveBubbles(int speed1, int speed2, int speed3) {
			// With speed1 7 and x 5, 5 - 7 = -2 is not above zero, so the bubble jumps to offLeft
			// instead of to -2; y is handled the same way with offTop.
			if ((Bubbles.get(0).x - speed1) <= 0) {
				Bubbles.get(0).x = Bubbles.get(0).offLeft();
			} else {
				Bubbles.get(0).x = Bubbles.get(0).x - speed1;
			}

			if ((Bubbles.get(0).y - speed2) <= 0) {
				Bubbles.get(0).y = Bubbles.get(0).offTop();
			} else {
				Bubbles.get(0).y = Bubbles.get(0).y - speed2;
			}
			Bubbles.get(1).x = Bubbles.get(1).x + speed1;
			Bubbles.get(1).y = Bubbles.get(1).y + speed2;
			Bubbles.get(2).x = Bubbles.get(2).x + speed1;
			Bubbles.get(2).y = Bubbles.get(2).y - speed2;
			Bubbles.get(3).x = Bubbles.get(3).x + speed1;
			Bubbles.get(3).y = Bubbles.get(3).y - speed2;
			Bubbles.get(4).x = Bubbles.get(4).x - speed1;
			Bubbles.get(4).y = Bubbles.get(4).y + speed2;
			Bubbles.get(5).x = Bubbles.get(5).x - speed1;
			Bubbles.get(5).y = Bubbles.get(5).y - speed3;
			Bubbles.get(6).x = Bubbles.get(6).x - speed1;
			Bubbles.get(6).y = Bubbles.get(6).y - speed2;
			Bubbles.get(7).x = Bubbles.get(7).x - speed1;
			Bubbles.get(7).y = Bubbles.get(7).y + speed2;
			Bubbles.get(8).x = Bubbles.get(8).x - speed1;
			Bubbles.get(8).y = Bubbles.get(8).y - speed3;
			Bubbles.get(9).x = Bubbles.get(9).x - speed1;
			Bubbles.get(9).y = Bubbles.get(9).y - speed3;
			Bubbles.get(10).x = Bubbles.get(10).x - speed1;
			Bubbles.get(10).y = Bubbles.get(10).y - speed2;
			Bubbles.get(11).x = Bubbles.get(11).x - speed1;
			Bubbles.get(11).y = Bubbles.get(11).y + speed2;
			Bubbles.get(12).x = Bubbles.get(12).x + speed2;
			Bubbles.get(12).y = Bubbles.get(12).y + speed2;
			Bubbles.get(13).x = Bubbles.get(13).x + speed2;
			Bubbles.get(13).y = Bubbles.get(13).y + speed3;
		}

		// load background on creating engine and after sharedprefrencechange
		public void loadBackground() {
			// get shared preferences
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			// Falls back to the first background when no WALLPAPER value is stored.
			int wallpaper_value = preferences.getInt("WALLPAPER", 0);
			// The modulo keeps stored values of 22 or more in range, so 23 selects index 1.
			backroundFile = BitmapFactory.decodeResource(getResources(),
					wallpapers[wallpaper_value % wallpapers.length]);
		}

		// Automatic movement
		public void drawDown() {
			SurfaceHolder holder = getSurfaceHolder();
			// While the surface is invalid nothing is drawn and no next frame is scheduled;
			// onVisibilityChanged restarts the loop.
			if (holder.getSurface().isValid()) {
				frameOffset += 15;
				Canvas c = null;
				try {
					// lockCanvas can return null, and then nothing is drawn or posted, but the
					// next frame is still scheduled.
					c = holder.lockCanvas();
					if (c != null) {
						// Initialize the canvas again
						c.drawColor(Color.BLACK);
						// The background is rescaled to the canvas size on every frame so it fills
						// any surface, and it is drawn before the bubbles so they appear on top.
						c.drawBitmap(Bitmap.createScaledBitmap(backroundFile,
								c.getWidth(), c.getHeight(), false), 0, 0, null);
						// Only the first bubbleCount bubbles move and draw; the rest keep their
						// positions.
						for (int index = 0; index < bubbleCount; index++) {
							MoveDown(c, Bubbles.get(index));
						}
					}
				} catch (Throwable e) {
					// drawing errors skip this frame
				} finally {
					if (c != null)
						holder.unlockCanvasAndPost(c);
				}
				// Schedule next redraw
				handler.removeCallbacks(drawTask);
				// With any queued drawTask already removed, a frame triggered from
				// onOffsetsChanged or onVisibilityChanged cannot start a second parallel loop; the
				// 10 ms delay sets the frame pacing.
				if (visible) {
					handler.postDelayed(drawTask, 10);
				}
			}
		}

		/**
		 * Synchronized on the engine so two callers cannot run a frame at once; while not visible
		 * it does nothing, which ends the loop because no routine reschedules.
		 */
		public final synchronized void drawDirection(String direction) {
			if (visible) {
				switch (direction) {
				case "left":
					drawLeft();
					break;
				case "top":
					drawUp();
					break;
				case "right":
					drawRight();
					break;
				case "bottom":
					drawDown();
					break;

				default:
					drawDiagonal();
					break;

				}
			}
		}

		/**
		 * Same frame cycle as drawDown, stepping each active bubble with MoveLeft.
		 */
		public void drawLeft() {
			SurfaceHolder holder = getSurfaceHolder();
			if (holder.getSurface().isValid()) {
				frameOffset += 15;
				Canvas c = null;
				try {
					c = holder.lockCanvas();
					if (c != null) {
						// Initialize the canvas again
						c.drawColor(Color.BLACK);
						c.drawBitmap(Bitmap.createScaledBitmap(backroundFile,
								c.getWidth(), c.getHeight(), false), 0, 0, null);
						for (int index = 0; index < bubbleCount; index++) {
							MoveLeft(c, Bubbles.get(index));
						}
					}
				} catch (Throwable e) {
					// drawing errors skip this frame
				} finally {
					if (c != null)
						holder.unlockCanvasAndPost(c);
				}
				// Schedule next redraw
				handler.removeCallbacks(drawTask);
				if (visible) {
					handler.postDelayed(drawTask, 10);
				}
			}
		}

		/**
		 * Gives each bubble its own direction by index instead of one shared direction. Only
		 * bubble counts 6, 10 and 14 are handled; any other count paints the background alone.
		 * Each larger count keeps the smaller count's assignments and adds more.
		 */
		public void drawDiagonal() {
			SurfaceHolder holder = getSurfaceHolder();
			if (holder.getSurface().isValid()) {
				frameOffset += 15;
				Canvas c = null;
				try {
					c = holder.lockCanvas();
					if (c != null) {
						// Initialize the canvas again
						c.drawColor(Color.BLACK);
						c.drawBitmap(Bitmap.createScaledBitmap(backroundFile,
								c.getWidth(), c.getHeight(), false), 0, 0, null);

						if (bubbleCount == 6) {

							MoveUpLeft(c, Bubbles.get(0));
							MoveDownRight(c, Bubbles.get(1));
							MoveDownLeft(c, Bubbles.get(2));
							MoveDown(c, Bubbles.get(3));
							MoveUpRight(c, Bubbles.get(4));
							MoveRight(c, Bubbles.get(5));
						} else if (bubbleCount == 10) {

							MoveUpLeft(c, Bubbles.get(0));
							MoveDownRight(c, Bubbles.get(1));
							MoveDownLeft(c, Bubbles.get(2));
							MoveDown(c, Bubbles.get(3));
							MoveUpRight(c, Bubbles.get(4));
							MoveRight(c, Bubbles.get(5));
							MoveDownRight(c, Bubbles.get(6));
							MoveUp(c, Bubbles.get(7));
							MoveRight(c, Bubbles.get(8));
							MoveLeft(c, Bubbles.get(9));
						}

						else if (bubbleCount == 14) {

							MoveUpLeft(c, Bubbles.get(0));
							MoveDownRight(c, Bubbles.get(1));
							MoveDownLeft(c, Bubbles.get(2));
							MoveDown(c, Bubbles.get(3));
							MoveUpRight(c, Bubbles.get(4));
							MoveRight(c, Bubbles.get(5));
							MoveDownRight(c, Bubbles.get(6));
							MoveUp(c, Bubbles.get(7));
							MoveRight(c, Bubbles.get(8));
							MoveLeft(c, Bubbles.get(9));
							MoveUpLeft(c, Bubbles.get(10));
							MoveDownRight(c, Bubbles.get(11));
							MoveDownLeft(c, Bubbles.get(12));
							MoveDown(c, Bubbles.get(13));
						}
					}
				} catch (Throwable e) {
					// drawing errors skip this frame
				} finally {
					// Posting has its own try so that an exception here does not skip the
					// rescheduling below.
					if (c != null) {
						try {
							holder.unlockCanvasAndPost(c);
						} catch (Exception e) {
							// canvas could not be posted
						}
					}
				}
				// Schedule next redraw
				handler.removeCallbacks(drawTask);
				if (visible) {
					handler.postDelayed(drawTask, 10);
				}
			}
		}

		/**
		 * Same frame cycle as drawDown, stepping each active bubble with MoveRight.
		 */
		public void drawRight() {
			SurfaceHolder holder = getSurfaceHolder();
			if (holder.getSurface().isValid()) {
				frameOffset += 15;
				Canvas c = null;
				try {
					c = holder.lockCanvas();
					if (c != null) {
						// Initialize the canvas again
						c.drawColor(Color.BLACK);
						c.drawBitmap(Bitmap.createScaledBitmap(backroundFile,
								c.getWidth(), c.getHeight(), false), 0, 0, null);
						for (int index = 0; index < bubbleCount; index++) {
							MoveRight(c, Bubbles.get(index));
						}
					}
				} catch (Throwable e) {
					// drawing errors skip this frame
				} finally {
					if (c != null)
						holder.unlockCanvasAndPost(c);
				}
				// Schedule next redraw
				handler.removeCallbacks(drawTask);
				if (visible) {
					handler.postDelayed(drawTask, 10);
				}
			}
		}

		/**
		 * Same frame cycle as drawDown, stepping each active bubble with MoveUp.
		 */
		public void drawUp() {
			SurfaceHolder holder = getSurfaceHolder();
			if (holder.getSurface().isValid()) {
				frameOffset += 15;
				Canvas c = null;
				try {
					c = holder.lockCanvas();
					if (c != null) {
						// Initialize the canvas again
						c.drawColor(Color.BLACK);
						c.drawBitmap(Bitmap.createScaledBitmap(backroundFile,
								c.getWidth(), c.getHeight(), false), 0, 0, null);
						for (int index = 0; index < bubbleCount; index++) {
							MoveUp(c, Bubbles.get(index));
						}
					}
				} catch (Throwable e) {
					// drawing errors skip this frame
				} finally {
					if (c != null)
						holder.unlockCanvasAndPost(c);
				}
				// Schedule next redraw
				handler.removeCallbacks(drawTask);
				if (visible) {
					handler.postDelayed(drawTask, 10);
				}
			}
		}

		/**
		 * Reads direction on each run, so a preference change switches the movement on the next
		 * frame.
		 */
		public final Runnable drawTask = new Runnable() {
			@Override
			public void run() {
				drawDirection(direction);
			}
		};

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			// Instantiate the preferences
			super.onCreate(surfaceHolder);
			// Registering before the settings are read routes later edits to
			// onSharedPreferenceChanged.
			prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			prefs.registerOnSharedPreferenceChangeListener(this);
			loadBackground();
			// Speed and bubble count are stored as strings, so parseInt is needed and throws on
			// non-numeric text; without stored values this gives speed 3, ten bubbles and the
			// diagonal mode.
			speed = Integer.parseInt(prefs.getString(
					getString(R.string.key_lp_speed), "3"));
			bubbleCount = Integer.parseInt(prefs.getString(
					getString(R.string.key_lp_bubble), "10"));
			direction = prefs.getString(getString(R.string.key_lp_direction),
					"random");
			prefs.getBoolean(getString(R.string.key_cb_slidewallpaper), true);
			// Without this, onTouchEvent receives no events.
			setTouchEventsEnabled(true);

		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Unregistering stops the preferences from calling back into a destroyed engine.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// Scrolling between home screens draws an extra frame at once, in addition to the
			// handler loop.
			drawDirection(direction);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Dropping the queued frame with visible false stops the loop until
			// onVisibilityChanged reports visible again.
			this.visible = false;
			handler.removeCallbacks(drawTask);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// Maps each supported speed to three step sizes for MoveBubbles, so speed 3 gives 7, 3
			// and 2 pixels; other speeds ignore touches. Every touch event, including moves,
			// applies one nudge.
			if (speed == 1)
				MoveBubbles(5, 2, 1);
			else if (speed == 3)
				MoveBubbles(7, 3, 2);
			else if (speed == 6)
				MoveBubbles(9, 4, 3);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {
				// Posting immediately starts drawing without waiting out a frame delay.
				handler.post(drawTask);
			} else {
				handler.removeCallbacks(drawTask);
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {

			// shared preference changes reflects to the wall paper
			speed = Integer.parseInt(prefs.getString(
					getString(R.string.key_lp_speed), "1"));
			bubbleCount = Integer.parseInt(prefs.getString(
					getString(R.string.key_lp_bubble), "6"));
			direction = sharedPreferences.getString(
					getString(R.string.key_lp_direction), "random");
			sharedPreferences.getBoolean(
					getString(R.string.key_cb_slidewallpaper), true);
			loadBackground();
		}

	}
}
