/*
 * Callbacks SlideImage fires on drag start, on reaching the right end, and on release short of it.
 */
package com.drameNix.slidView;

public interface slideListener
{
	/**
	 * 说明：
	 * 当用户开始滑动的时候，触发这个事件。只触发一次。当滑动图片的位置
	 * 正好就是滑动图片的占位位置时候
	 */
	public void OnSlideMoveStart();	
	
	/**
	 * 当用户搞滑动完毕的时候，触发这个事件。只触发一次。
	 */
	public void OnSlideMoveEnd();	
		
	/**
	 * 当用户放弃滑动的时候，触发这个事件。
	 */
	public void OnSlideMoveGiveUp();	

}
