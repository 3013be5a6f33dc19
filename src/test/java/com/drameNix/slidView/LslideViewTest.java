/*
 * Robolectric tests that drive LslideView as the user of ExampleActivity would, checking its
 * layout, the letters cut into its background, dragging and releasing the thumb, text and bitmap
 * setters, text colour limits and listener replacement. A fresh Activity is built before each
 * test, and the view it created is taken from it. The helpers then read the view's children back
 * by index: 0 is a MoveBgImage whose own first child carries the sweep animation, 1 shows the
 * background and 2 is the SlideImage thumb. The helpers also inject touches into the thumb, and
 * settle() lets the animation and the Timer thread finish.
 */
package com.drameNix.slidView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The jobs of LslideView, driven through the example Activity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class LslideViewTest
{
	/**
	 * The colour expected wherever the default background shows, and also the text colour once the
	 * slide completes.
	 */
	private static final int ASSET_BG = Color.rgb(236, 236, 236);

	private ExampleActivity activity;
	private LslideView view;
	/**
	 * Filled in call order, but only after a test passes recorder to setslideListener; the
	 * Activity no longer gets callbacks after that.
	 */
	private final List<String> calls = new ArrayList<>();
	private final slideListener recorder = new slideListener() {
		public void OnSlideMoveStart() { calls.add("start"); }
		public void OnSlideMoveEnd() { calls.add("end"); }
		public void OnSlideMoveGiveUp() { calls.add("giveUp"); }
	};

	@Before
	public void startExample() {
		// setup() takes the Activity through create, start and resume, so the view is attached and
		// laid out before each test.
		activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		view = activity.slideView;
	}

	/**
	 * Single-colour bitmaps make the caller's images easy to tell apart by pixel.
	 */
	private static Bitmap solid(int width, int height, int color) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		return bmp;
	}

	private Bitmap shown(int child) {
		return ((BitmapDrawable) ((ImageView) view.getChildAt(child)).getDrawable()).getBitmap();
	}

	private SlideImage thumb() {
		return (SlideImage) view.getChildAt(2);
	}

	private View sweep() {
		return ((MoveBgImage) view.getChildAt(0)).getChildAt(0);
	}

	/**
	 * The text colour is the ColorDrawable behind child 0, which shows through the holes cut into
	 * the background.
	 */
	private int textColor() {
		return ((ColorDrawable) view.getChildAt(0).getBackground()).getColor();
	}

	/** Bounds of the letters cut out of the shown background. */
	private Rect letters() {
		// A pixel with alpha below 128 counts as part of the letters. If holes sit at (60,30) and
		// (61,40), union gives Rect(60,30,62,41). If there are no holes, the result stays empty.
		Bitmap bg = shown(1);
		Rect r = new Rect();
		for (int y = 0; y < bg.getHeight(); y++)
			for (int x = 0; x < bg.getWidth(); x++)
				if (Color.alpha(bg.getPixel(x, y)) < 128)
					r.union(x, y, x + 1, y + 1);
		return r;
	}

	private void touch(int action, float x) {
		// Events go straight to the thumb at a fixed y of 10, so only x matters to the tests.
		thumb().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
	}

	/** Lets the release animation and the Timer's colour restore run. */
	private void settle() throws InterruptedException {
		// About three seconds in total. Sleeping lets the Timer thread run, idleFor runs the
		// posted main-looper work, and draw steps the view animations.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			view.draw(new Canvas(Bitmap.createBitmap(320, 96, Bitmap.Config.ARGB_8888)));
		}
	}

	@Test
	public void showsTheControlWithTheTextCutOut() {
		assertEquals(3, view.getChildCount());
		assertTrue(view.getChildAt(0) instanceof MoveBgImage);
		// While the control is at rest, the sweep animation is running.
		assertNotNull(sweep().getAnimation());
		assertEquals(25, view.getChildAt(0).getLeft());
		assertEquals(0, view.getChildAt(1).getLeft());
		assertEquals(20, thumb().getLeft());

		Rect text = letters();
		assertFalse(text.isEmpty());
		// The letters lie inside this box and are centred on x 180, within 8 px. The corner of
		// their bounds is not itself a hole, so the background colour shows there.
		assertTrue(new Rect(60, 22, 300, 74).contains(text));
		assertEquals(180, text.centerX(), 8);
		assertEquals(ASSET_BG, shown(1).getPixel(10, 10));
		assertEquals(ASSET_BG, shown(1).getPixel(text.left, text.top));
	}

	@Test
	public void showsTheCallersBitmaps() {
		Bitmap bg = solid(320, 96, Color.BLUE);
		Bitmap thumb = solid(30, 30, Color.RED);
		// This view is never added to the Activity; the test uses only the children it has after
		// construction.
		view = new LslideView(activity, bg, thumb, null, null, "abc");
		// The thumb is checked by identity. The background is checked by pixel, because the
		// letters are cut into the shown image.
		assertSame(thumb, shown(2));
		assertEquals(Color.BLUE, shown(1).getPixel(10, 10));
		assertFalse(letters().isEmpty());
	}

	@Test
	public void slidesToTheEnd() {
		// Moving to -500 holds the thumb at its start left of 20. Moving to 110 after a down at 10
		// gives 20 + (110 - 10) = 120.
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_MOVE, -500);
		assertEquals(20, thumb().getLeft());
		touch(MotionEvent.ACTION_MOVE, 110);
		assertEquals(120, thumb().getLeft());
		assertNull(sweep().getAnimation());
		int red = Color.red(textColor());
		assertTrue(red > Color.red(Color.GRAY) && red < Color.red(ASSET_BG));
		assertNull(ShadowToast.getLatestToast());

		// A far move pins the thumb at its end and sets the full colour. ExampleActivity then
		// shows its Toast, and a later move shows no second one.
		touch(MotionEvent.ACTION_MOVE, 1000);
		assertEquals(300 - 48, thumb().getLeft());
		assertEquals(ASSET_BG, textColor());
		assertEquals("Unlocked", ShadowToast.getTextOfLatestToast());
		touch(MotionEvent.ACTION_MOVE, 10);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void releaseReturnsTheThumbAndTheColour() throws InterruptedException {
		// Releasing mid-slide reports start and then giveUp, and restarts the sweep. settle() then
		// brings back the start position and GRAY.
		view.setslideListener(recorder);
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_MOVE, 110);
		touch(MotionEvent.ACTION_UP, 10);
		assertEquals(List.of("start", "giveUp"), calls);
		assertNotNull(sweep().getAnimation());
		settle();
		assertEquals(20, thumb().getLeft());
		assertEquals(Color.GRAY, textColor());

		calls.clear();
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_MOVE, 1000);
		touch(MotionEvent.ACTION_UP, 10);
		assertEquals(List.of("start", "end"), calls);
		settle();
		assertEquals(20, thumb().getLeft());
		assertEquals(Color.GRAY, textColor());

		// Removed, the view ends its Timer thread; added back, it restores the colour again.
		ViewGroup parent = (ViewGroup) view.getParent();
		// java.util.Timer threads are counted by their default "Timer-" name. Removing the view
		// must end one of them within about two seconds.
		long timers = timerThreads();
		parent.removeView(view);
		for (int i = 0; i < 20 && timerThreads() == timers; i++)
			Thread.sleep(100);
		assertEquals(timers - 1, timerThreads());
		parent.addView(view);
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_MOVE, 110);
		touch(MotionEvent.ACTION_UP, 10);
		settle();
		assertEquals(Color.GRAY, textColor());
	}

	private static long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void changesTheText() {
		// Each text change shows only after updateSlideView has redrawn the cut-out.
		Rect before = letters();
		view.setText("changed text here");
		view.updateSlideView();
		Rect longer = letters();
		assertTrue(longer.width() > before.width());

		view.setTextSize(40);
		view.updateSlideView();
		assertTrue(letters().height() > longer.height());

		// After these calls the letters start near x 70, and the offset moves them by exactly 20
		// and 10.
		view.setTextCoorAppendParent(70, 30);
		view.updateSlideView();
		Rect placed = letters();
		assertEquals(70, placed.left, 3);
		view.offsetTextCoorAppendParent(20, 10);
		view.updateSlideView();
		assertEquals(placed.left + 20, letters().left);
		assertEquals(placed.top + 10, letters().top);
	}

	@Test
	public void changesTheTextOnTheCallersBackground() {
		// Changing the text keeps the caller's blue background.
		Bitmap bg = solid(320, 96, Color.BLUE);
		view = new LslideView(activity, bg, null, null, null, "abc");
		Rect before = letters();
		view.setText("changed text");
		view.updateSlideView();
		assertTrue(letters().width() > before.width());
		assertEquals(Color.BLUE, shown(1).getPixel(10, 10));
	}

	@Test
	public void changesTheBitmaps() {
		Bitmap bg = solid(320, 96, Color.BLUE);
		view.setSlideBackGroundBitmap(bg, null);
		view.updateSlideView();
		assertEquals(Color.BLUE, shown(1).getPixel(10, 10));
		assertFalse(letters().isEmpty());
		// Passing null here brings back the default background.
		view.setSlideBackGroundBitmap(null, null);
		view.updateSlideView();
		assertEquals(ASSET_BG, shown(1).getPixel(10, 10));

		Bitmap thumb = solid(30, 30, Color.RED);
		view.setSlideBitmap(thumb);
		// A null thumb leaves the earlier bitmap in place. Idling and drawing first let any posted
		// update run before the check.
		view.setSlideBitmap(null);
		shadowOf(Looper.getMainLooper()).idle();
		view.draw(new Canvas(Bitmap.createBitmap(320, 96, Bitmap.Config.ARGB_8888)));
		assertSame(thumb, shown(2));
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_MOVE, 1000);
		// With the 30 px wide thumb, the far move stops at 300 - 30.
		assertEquals(300 - 30, thumb().getLeft());
	}

	@Test
	public void lightTextColoursBecomeGrey() {
		// Red is kept, but white is replaced with rgb(150,150,150).
		view.setTextColor(Color.RED);
		assertEquals(Color.RED, textColor());
		view.setTextColor(Color.WHITE);
		assertEquals(Color.rgb(150, 150, 150), textColor());
	}

	@Test
	public void aNewListenerGetsTheCallbacks() {
		// Once the recorder replaces the Activity as listener, a full slide shows no Toast.
		view.setslideListener(recorder);
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_MOVE, 1000);
		assertEquals(List.of("start", "end"), calls);
		assertNull(ShadowToast.getLatestToast());
	}
}
