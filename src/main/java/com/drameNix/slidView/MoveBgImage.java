/*
 * A LinearLayout holding one ImageView that a TranslateAnimation sweeps horizontally across the
 * track, over a background color that LslideView sets to the current text tint. The constructor
 * lays out the image and then builds the animation; onAnimationEnd starts it again, so the sweep
 * repeats until stopAnim clears it.
 */
package com.drameNix.slidView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 图片动画的显示效果
 */
public final class MoveBgImage extends LinearLayout
implements Animation.AnimationListener {
	private ImageView mImageView;
	private TranslateAnimation mTranslateAnim;
	
	private Rect mRect;
	/** 动画的开始持续时间*/
	private static final long mDuration = 3000;
	
	/** 每次动画的终点X值（toXDelta）*/
	public static float mToX = 300;
	/** 动画初始点的坐标X值（fromXDelta）*/
	private static final float mFromX = 0;
	/** 动画初始点的坐标Y值（fromYDelta）*/
	private static final float mFromY = 0;
	/** 动画结束点的坐标Y值（toYDelta）*/
	private static final float mToY = 0;
	
	public MoveBgImage(Context context,Bitmap bmp,Rect rect) {
		super(context);
		mImageView = new ImageView(context);		
		mRect = rect;
		initMoveBgImageView(bmp);
		initAnimation();
	}	
	
	private void initMoveBgImageView(Bitmap bmp) {
		mImageView.setImageBitmap(bmp);
		this.setBackgroundColor(Color.GRAY);
		
		layoutMoveImage(bmp);
	}
	
	private void initAnimation() {
		// Before layout getWidth is 0, so a 280 px wide rect gives mToX = 290.
		mToX	= mRect.width() + mImageView.getWidth() + 10;
		mTranslateAnim = new TranslateAnimation(mFromX,mToX,mFromY,mToY);
		mTranslateAnim.setDuration(mDuration);
		mTranslateAnim.setAnimationListener(this);
		mImageView.setAnimation(mTranslateAnim);
	}
	
	public void layoutMoveImage(Bitmap bmp) {
		this.removeView(mImageView);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Centers the image vertically in the track, e.g. (52 - 40)/2 = 6.
		lp1.setMargins(0,(mRect.height() - bmp.getHeight())/2, 0, 0);
		addView(mImageView,lp1);
	}	
	
	public void startTranslaterAnim() {
		mImageView.startAnimation(mTranslateAnim);
	}
	
	public void stopAnim() {
		mImageView.clearAnimation();
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		mImageView.startAnimation(mTranslateAnim);
		// After the first run every restart waits mDuration, giving a 3 s pause between sweeps.
		mTranslateAnim.setStartOffset(mDuration);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

}
