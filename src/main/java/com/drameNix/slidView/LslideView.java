/*
 * A horizontal slide control stacks three children in one LinearLayout: a MoveBgImage strip whose
 * background color carries the text tint, an ImageView showing the background bitmap with text
 * drawn by native code, and a draggable SlideImage. The constructor copies a native library from
 * assets and loads it once per process, schedules a Timer task, and then calls initLslideView,
 * which builds the track rect, text rect and children in a fixed order ending in addAllViews.
 * During a drag SlideImage calls onSlidMoving, which blends the strip color from mTextColor toward
 * mTextHitColor by slider position. On release onSlidEnd hands the last color to the Timer task,
 * which fades it back through mSlideHandler on the thread that built the view.
 */
package com.drameNix.slidView;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public final class LslideView extends LinearLayout
{
	/**
	 * Log tag for every message from this class.
	 */
	public static final String tag = "slideView";
	private static boolean isLibLoaded = false;

	private String mText = "滑动干什么啊";
	private float mTextSize = 24;
	private int mTextColor = Color.GRAY; 
	private int mTextHitColor = Color.BLACK;
	/**
	 * The track rect with its left edge moved right by the slider bitmap width; text is drawn here
	 * and the hit color is sampled at its center.
	 */
	private Rect mTextRect;
	/**
	 * Track rectangle in this layout's coordinates; it is (20,22)-(300,74) when the constructor
	 * gets a null rect.
	 */
	private Rect mSlideRect;
	/**
	 * Passed unchanged to DrawTextOnBitmap as tx and ty; both are -1 until set.
	 */
	private int mTx = -1;
	private int mTy = -1; 

	private Context mContext;
	/**
	 * Source bitmap that getSlideBgBitmap copies; mBgImage holds the rendered result shown by
	 * ivSlideBg.
	 */
	private Bitmap mBgRawImage;
	private Bitmap mBgImage;

	/**
	 * Given to SlideImage at construction; setslideListener later changes only the SlideImage's
	 * listener, not this field.
	 */
	private slideListener mListener = null;

	private MoveBgImage ivMoveBg = null;
	private ImageView ivSlideBg = null;
	private SlideImage ivSlide = null;
	private Bitmap moveBgBmp;
	private Bitmap slideBmp;

	/**
	 * Written on the UI thread and read by the Timer thread to start and stop a fade.
	 */
	private boolean mRestoringColor = false;
	/**
	 * Number of fade steps and the divisor of the timer period.
	 */
	private static int colorRestoreStep = 20;
	/**
	 * Most recent color from changeTextColor, used by onSlidEnd as the fade start.
	 */
	private int mLastTextColor = 0;
	private int mRestoreFromColor = 0;
	/**
	 * Built in the constructor, so it posts to the constructing thread's Looper; the Timer thread
	 * must not touch views directly.
	 */
	private Handler mSlideHandler;

	/**
	 * Only stored; it shows after the next updateSlideView.
	 */
	public void setText(String str) {
		mText = str;
	}

	public void setTextCoorAppendParent(int x, int y) {
		mTx = x;
		mTy = y;
	}

	/**
	 * Adds the offsets to the stored values, e.g. (10,5) offset by (3,-2) gives (13,3); nothing is
	 * redrawn.
	 */
	public void offsetTextCoorAppendParent(int xoff, int yoff) {
		mTx += xoff;
		mTy += yoff;
		setTextCoorAppendParent(mTx, mTy);
	}

	/**
	 * Used by the next getSlideBgBitmap call.
	 */
	public void setTextSize(int tSize) {
		mTextSize = tSize;
	}

	/**
	 * Re-renders the background with the current text, size, coordinates and text rect, reloading
	 * the raw image from assets if it is missing or recycled; call it after the setters for these
	 * values.
	 */
	public void updateSlideView() {
		if(mBgRawImage == null || mBgRawImage.isRecycled())
		{
			try {
				//通过指定Rect和String都无法恢复图片的情况下，重新读取默认的图片资源
				mBgRawImage = BitmapFactory.decodeStream(mContext.getAssets().open("res/bitmap/slidbg.png"));		        
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// getSlideBgBitmap replaces mBgImage, and ivSlideBg gets the new bitmap just below.
		mBgImage.recycle();
		getSlideBgBitmap(mBgRawImage,mTextRect,mText);
		ivSlideBg.setImageBitmap(mBgImage);
	}

	/**
	 * Replaces the raw bitmap and both rects without redrawing; a NullPointerException from
	 * recycling a missing bitmap is logged. SlideImage and MoveBgImage keep the Rect they were
	 * built with.
	 */
	public void setSlideBackGroundBitmap(Bitmap bmp,Rect rc) {
		try {
			mBgRawImage.recycle();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if(bmp != null)
			mBgRawImage = bmp;
		else 
			Log.e(tag,"bmp = null,please check it");

		if(rc != null)
		{
			mSlideRect = rc;			
			mTextRect = new Rect(mSlideRect);
			// Example: rc (20,22,300,74) with a 52 px wide slider gives a text rect starting at x
			// = 72.
			mTextRect.left = mSlideRect.left + slideBmp.getWidth();
		}
		else
			Log.d(tag,"rc = null,please have a check up");
	}
	
	/**
	 * Swaps the slider bitmap and moves the text rect's left edge; the background keeps its old
	 * text until updateSlideView.
	 */
	public void setSlideBitmap(Bitmap bmp) {
		if(bmp != null)
		{
			try {
				slideBmp.recycle();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			slideBmp = bmp;
			ivSlide.setImageBitmap(slideBmp);
			mTextRect.left = mSlideRect.left + slideBmp.getWidth();
		}
		else 
			Log.e(tag,"bmp = null,please check it");
	}

	public void setTextColor(int tColor) {
		// Light colors are capped: if every channel exceeds 150, e.g. white, the color becomes
		// opaque (150,150,150).
		if(Color.red(tColor) > 150 && Color.green(tColor) > 150 && Color.blue(tColor) > 150)
			tColor = Color.argb(255, 150, 150, 150);
		ivMoveBg.setBackgroundColor(tColor);
		// Also the target that the fade after a drag returns to.
		mTextColor = tColor;
	}

	public void setslideListener(slideListener sll) {
		ivSlide.setslideListener(sll);
	}

	// JNI
	static native Bitmap DrawTextOnBitmap(Bitmap bit,
			String str,
			Rect rect,
			int color,
			int alpha,
			float size,
			Bitmap.Config config,
			int tx,
			int ty);

	/**
	 * getSlideBgBitmap passes the text bitmap as bitDst and the background copy as bitSrc, then
	 * uses bitDst as the result.
	 */
	static native Bitmap DrawBitmap(Bitmap bitDst, Bitmap bitSrc);

	/**
	 * The library must be loaded before initLslideView, because rendering the background calls the
	 * native methods.
	 */
	public LslideView(Context context,
			Bitmap slideBg,
			Bitmap slid,
			Rect r,
			slideListener listener,
			String str) 
	{
		super(context);
		mContext = context;
		mBgRawImage = slideBg;
		slideBmp = slid;
		this.mListener = listener;
		mText = str;
		// isLibLoaded is static, so the copy and load run once per process. If copyLibs fails, the
		// flag stays false and the next instance tries again.
		if (!isLibLoaded){
			if (copyLibs()) {				
				// System.load needs the absolute path of the file that copyLibs wrote.
				System.load(context.getApplicationInfo().dataDir + "/libTextBmp.so");
				isLibLoaded = true;
			}
		}

		mSlideHandler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				ivMoveBg.setBackgroundColor(msg.arg1);
			}
		};		
		
		// Field initializers run right after super(), so timer and task already exist here even
		// though they are declared below.
		try {
			// With colorRestoreStep 20 the period is 1000/20 = 50 ms, so a 20-step restore takes
			// about one second. The task does nothing until mRestoringColor is set.
			timer.schedule(task, 0, (1000/colorRestoreStep));
		} catch (Exception e) {
		}
		
		initLslideView(context,slideBg,slid,r);
	}
	Timer timer = new Timer();  
	/**
	 * Runs on the Timer thread. While mRestoringColor is false it sleeps one second per run, so a
	 * restore can start up to about a second after onSlidEnd. Each active run moves one step from
	 * mRestoreFromColor back to mTextColor, then stops and resets step after colorRestoreStep steps.
	 */
	TimerTask  task = new TimerTask() {  
		// Counts 1 to colorRestoreStep over successive runs and is reset when a fade ends.
		int step = 0;
		public void run() 
		{  
			if(mRestoringColor)
			{
				Message msg = mSlideHandler.obtainMessage();            
				// Example: from (200,100,50) toward gray (128,128,128), step 10 of 20 gives red
				// 200 + (int)(-72/20*10) = 164.
				msg.arg1 = changeTextColor(mRestoreFromColor,
						mTextColor,
						colorRestoreStep,++step);
				mSlideHandler.sendMessage(msg);		
				if(step >= colorRestoreStep) {
					mRestoringColor = false;
					step = 0;
				}
			}
			else 
			{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}
		}
	};  
	/**
	 * Returns true if the library file already exists or the copy finished, false after an I/O
	 * error.
	 */
	private boolean copyLibs() {
		ApplicationInfo ai = mContext.getApplicationInfo();
		Log.d(tag," ai.packageName = " + ai.packageName);
		String filePath = ai.dataDir + "/libTextBmp.so";
		File f = new File(filePath);
		// An existing file is reused as is; it is not compared with the asset.
		if (f.exists()) {
			return true;
		}
		
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = mContext.getAssets().open("TextBmp.data");
			fos = new FileOutputStream(filePath);
			copyLibToData(is, fos); //需要拷贝的文件
			return true;			
		} catch (IOException e1) {
			e1.printStackTrace();
			// Closes the asset when the output could not be opened, and drops a partial copy so
			// that the next instance copies the library again.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e2) {
				}
			}
			f.delete();
			return false;
		}

	}	
	
	/**
	 * Closes both streams in finally, whether or not the copy succeeds, so callers do not close
	 * them.
	 */
	private static void copyLibToData(InputStream in, FileOutputStream fos) throws IOException
	{
		int byteread = 0; // 读取的字节数
		// Errors while copying are logged and passed on, so copyLibs returns false.
		byte[] bytes = new byte[100];
		try {
				System.out.println("以字节为单位读取文件内容，一次读多个字节：");
				while ((byteread = in.read(bytes)) != -1) // 读入到缓冲区
				{
					// Only byteread bytes are written, since the last chunk may be shorter than
					// the 100-byte buffer.
					fos.write(bytes, 0, byteread); // 将读取的流写入到文件中
				}
		} catch (IOException e1) {
			e1.printStackTrace();
			throw e1;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
				}
			}
		}
	}
	/**
	 * Needs mSlideRect set; the asset is read only when no strip bitmap exists, and errors are
	 * logged and swallowed.
	 */
	private void initMoveBgImage() 
	{
		try {
			if(moveBgBmp == null)
				moveBgBmp= BitmapFactory.decodeStream(mContext.getAssets().open("res/bitmap/movebg.png"));
			this.removeView(ivMoveBg);
			ivMoveBg = new MoveBgImage(mContext, moveBgBmp,mSlideRect);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run before addAllViews, which reads the slider's active rect.
	 */
	private void initSlideImage() 
	{
		try {
			if(slideBmp == null)
				slideBmp= BitmapFactory.decodeStream(mContext.getAssets().open("res/bitmap/slid.png"));
			ivSlide = new SlideImage(mContext, mSlideRect, mListener, slideBmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initSlideBgImage(Rect rc) 
	{
		boolean recycleFlag = false;
		try {
			if(mBgRawImage == null)
			{
				mBgRawImage = BitmapFactory.decodeStream(mContext.getAssets().open("res/bitmap/slidbg.png"));
				// A bitmap read here from assets is recycled after rendering, because
				// getSlideBgBitmap works on a copy; a caller's bitmap is kept.
				recycleFlag = true;
			}			
			this.removeView(ivSlideBg);
			ivSlideBg = new ImageView(mContext);
			// An existing rendered bitmap is reused; otherwise one is rendered now.
			ivSlideBg.setImageBitmap(mBgImage == null ? getSlideBgBitmap(mBgRawImage,rc,mText) : mBgImage);

			if(recycleFlag)
				mBgRawImage.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * LinearLayout lays children out left to right, so negative left margins pull each child back
	 * over the previous one.
	 */
	private void addAllViews()
	{
		this.removeAllViews();
		LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(mSlideRect.width()-10, mSlideRect.height());
		lp0.setMargins(mSlideRect.left+5, mSlideRect.top, 5, 0);
		addView(ivMoveBg, lp0);

		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// With left 20 and width 280 the strip ends at 295 plus a right margin of 5, so -300 puts
		// the background at x = 0.
		lp1.setMargins(-mSlideRect.width()-mSlideRect.left, 0, 0, 0);
		addView(ivSlideBg, lp1);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The background ends at its own width, so this margin starts the slider at the track's
		// left; the top margin centers it, e.g. 22 + (52 - 40)/2 = 28.
		lp2.setMargins(ivSlide.getActiveRect().left - mBgImage.getWidth(),
				ivSlide.getActiveRect().top + (mSlideRect.height() - slideBmp.getHeight())/2,
				0, 0);
		addView(ivSlide,lp2);
	}

	/**
	 * Order matters: the text rect needs the slider width, the background needs the text rect, and
	 * addAllViews needs all three children and mBgImage.
	 */
	private void initLslideView(Context context, 
			Bitmap bgBmp, Bitmap sBmp, Rect r) 
	{
		if (r != null)
			mSlideRect = r;
		else
			mSlideRect = new Rect(20, 22, 20 + 280, 22 + 52);

		// Without a slider bitmap from the caller, the asset's is loaded.
		slideBmp = sBmp;
		if(slideBmp == null) 
		{
			try {
				slideBmp= BitmapFactory.decodeStream(mContext.getAssets().open("res/bitmap/slid.png"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		mTextRect = new Rect(mSlideRect);
		mTextRect.left += slideBmp.getWidth();

		initMoveBgImage();
		initSlideImage();
		Log.d(tag,"initSlideImage mTextRect = " + mTextRect);
		initSlideBgImage(mTextRect);
		addAllViews();
	}

	/**
	 * Copies bmp so the source is untouched, samples the hit color from the copy, draws white text
	 * into a new ARGB_8888 bitmap, combines the two, recycles the copy and returns the result,
	 * which is also stored in mBgImage.
	 */
	private Bitmap getSlideBgBitmap(Bitmap bmp, Rect rc,String str)
	{
		Bitmap tBmp = null;
		try {
			mBgImage = bmp;

			mBgImage = mBgImage.copy(mBgImage.getConfig(),true);
			tBmp = Bitmap.createBitmap(mBgImage.getWidth(),
					mBgImage.getHeight(),
					Bitmap.Config.ARGB_8888);	

			Log.d(tag,"rc === " + rc);

			// 获取移动点击时文字的颜色
			mTextHitColor = mBgImage.getPixel(rc.left + rc.width()/2,
					rc.top + rc.height()/2);


			DrawTextOnBitmap(tBmp,
					str,
					rc,
					Color.WHITE,
					255,
					mTextSize,
					Bitmap.Config.ARGB_8888,
					mTx,
					mTy);

			DrawBitmap(tBmp,mBgImage);
			mBgImage.recycle();
			mBgImage = tBmp;

		} catch(NullPointerException e) {
		}
		return mBgImage;		
	}

	/**
	 * Linear interpolation of one channel, truncated toward zero, e.g. src 128, dst 0, width 228,
	 * pos 114 gives 128 + (int)(-64.0) = 64.
	 */
	private int getPositionColor(int srcColor,int dstColor,int width,int pos)
	{
		return srcColor +  (int)(((float)(dstColor -srcColor)/width)*pos);
	}

	/**
	 * 根据(width,pos)计算当前color值的大小；
	 * (0 ≤ pos ≤ width)
	 * @param srcColor
	 * @param dstColor
	 * @param width 拆分的总单元
	 * @param pos    第pos个单元
	 * @return
	 */
	private int changeTextColor(int srcColor,int dstColor,int width,int pos)
	{
		int uR = getPositionColor(Color.red(srcColor),Color.red(dstColor),width,pos);
		int uG = getPositionColor(Color.green(srcColor),Color.green(dstColor),width,pos);
		int uB = getPositionColor(Color.blue(srcColor),Color.blue(dstColor),width,pos);
		// Alpha is always 255; the result is kept for onSlidEnd.
		mLastTextColor = Color.argb(255,uR,uG,uB);
		return mLastTextColor;
	}

	/**
	 * Called by SlideImage on release: the fade starts from the last drag color and the strip
	 * animation restarts.
	 */
	public void onSlidEnd() 
	{	
		mRestoreFromColor	= mLastTextColor;
		mRestoringColor = true;
		ivMoveBg.startTranslaterAnim();
	}

	public void onSlidMoving(int x, int y) 
	{
		// Only x is used; SlideImage keeps its left between mSlideRect.left and right minus its
		// width, so pos runs 0..width. With the defaults, 280 - 52 = 228 and left 134 gives pos
		// 114, halfway.
		int color = changeTextColor(mTextColor,mTextHitColor,mSlideRect.width()-slideBmp.getWidth(),x - mSlideRect.left);
		ivMoveBg.setBackgroundColor(color);
		ivMoveBg.stopAnim();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// A Timer cancelled at detach cannot be used again, so a new one runs the same task.
		if(timer == null)
		{
			timer = new Timer();
			// A TimerTask can be scheduled only once, so this wrapper calls the same task and
			// keeps its step count.
			timer.schedule(new TimerTask() {
				public void run() {
					task.run();
				}
			}, 0, (1000/colorRestoreStep));
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Ends the Timer thread, which would otherwise keep this view and its Context alive.
		timer.cancel();
		timer = null;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) 
	{
		super.onTouchEvent(event);
		// Returning false leaves drags to SlideImage, which consumes its own touch events.
		return false;
	}
}
