/*
 * A draggable slider image confined to mRect. ACTION_DOWN records where the image was grabbed and
 * fires OnSlideMoveStart; ACTION_MOVE lays the image out under the finger within the rect and
 * reports its left edge to the parent LslideView. Reaching the right end fires OnSlideMoveEnd once
 * per drag; ACTION_UP notifies the parent, fires OnSlideMoveGiveUp if the end was not reached, and
 * animates back to the left edge. The parent must be an LslideView.
 */
package com.drameNix.slidView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * 功能领域说明：
 * 只是实现了移动滑动功能
 */
public final class SlideImage extends ImageView
implements Animation.AnimationListener {

	private Context mContext;
	private int mY = 0;
	private Rect mRect;
	private LslideView mParent = null;
	private slideListener mSListener;
	/**
	 * True when idle or once the right end is reached; false during an unfinished drag.
	 */
	private boolean mIsComplete = true;

	/** x坐标在滑动按钮上的x最小坐标距离**/
	private int mPointLeftLen = -1;
	/** x坐标在滑动按钮上的x最大坐标距离**/
	private int mPointRightLen = -1;
	
	public SlideImage(Context context,Rect rect,slideListener sl,Bitmap bmp) {
		super(context);
		if (rect != null)
			mRect = rect;
		else 
			mRect = new Rect(23, 25, 23+275, 25+20);
		mContext = context;
		mSListener = sl;
		// Fixed top that centers the bitmap, e.g. 22 + (52 - 40)/2 = 28.
		mY = mRect.top + (mRect.height() - bmp.getHeight())/2;
		setImageBitmap(bmp);
	}
	
	public void setslideListener(slideListener sl) {
		mSListener = sl;
	}
	
	public Rect getActiveRect() {
		return mRect;
	}
	
	private void layoutAtTouch(int x, int y) 
	{
		// x plus the grab offset is where the right edge would go. With right 300, width 52 and
		// grab 20, x = 270 gives 302, so the image is pinned to 248..300.
		if(mRect.right <= x + mPointRightLen) 
		{
			layout(mRect.right - getWidth(),
					mY,
					mRect.right,
					mY + getHeight());
			if(!mIsComplete)
			{
				mIsComplete = true;
				if(mSListener != null)
					mSListener.OnSlideMoveEnd();
			}
		} 
		else if(mRect.left > x - mPointLeftLen) 
		{
			layout(mRect.left, mY, mRect.left + getWidth(), mY + getHeight());
		} 
		else 
		{
			/**
			 * 如果视图中的每个视图的左，上右，下边界有变化时，
			 * 那么所有视图都要进行一次layout重新布置，来响应左，上右，下边界的变化。(非常重要)
			 * 这个函数调用后，就可以非常安全的在重新给视图设定新的边界(left,top,right,bottom)。
			 */
			layout(x - mPointLeftLen, mY, x + mPointRightLen, mY + getHeight());
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		if(mParent == null) 
			mParent = (LslideView) getParent();
		
		if (action == MotionEvent.ACTION_MOVE) 
		{
			// Event coordinates are relative to this view; adding getLeft and getTop gives the
			// parent coordinates that layoutAtTouch expects.
			layoutAtTouch(getLeft() + x, getTop() + y);
			mParent.onSlidMoving(getLeft(),getTop());
			return true;
		} 
		else if(action == MotionEvent.ACTION_DOWN) 
		{
			// Offsets from the touch point to the image's left and right edges keep it under the
			// finger while moving.
			mPointLeftLen = x;
			mPointRightLen = getWidth() - x;
			mIsComplete = false;
			if(mSListener != null)
				mSListener.OnSlideMoveStart();
			
		}
		else if(action == MotionEvent.ACTION_UP) 
		{
			mParent.onSlidEnd();
			if(!mIsComplete && mSListener != null)
				mSListener.OnSlideMoveGiveUp();
			mIsComplete = true;
			TranslateAnimation transA = getTranslateAnimation(mContext);
			setAnimation(transA);
		}
		
		return true;
	}

	public TranslateAnimation getTranslateAnimation(Context context)
	{
		// Moves visually from the current spot back to the rect's left, e.g. -180 px when left is
		// 200 and rect.left is 20.
		TranslateAnimation transA = new TranslateAnimation(0, mRect.left - getLeft(), 0, 0);
		transA.setInterpolator(AnimationUtils.loadInterpolator(context,android.R.anim.decelerate_interpolator));
		transA.setDuration(1000);
		transA.setAnimationListener(this);
		return transA;
	}

	@Override
	public void onAnimationEnd(Animation animation) 
	{		
		clearAnimation();
		// The translation is only visual, so the real position is reset to the start once it ends.
		layout(mRect.left, mY, mRect.left + getWidth(),  mY + getHeight());
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

}
