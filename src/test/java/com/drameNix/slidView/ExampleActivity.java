package com.drameNix.slidView;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * How an app puts the control on screen: the default bitmaps and rect, a text, and a listener
 * that shows a Toast when the slide completes.
 */
public class ExampleActivity extends Activity implements slideListener
{
	LslideView slideView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slideView = new LslideView(this, null, null, null, this, "slide to unlock");
		setContentView(slideView);
	}

	public void OnSlideMoveStart() {
	}

	public void OnSlideMoveEnd() {
		Toast.makeText(this, "Unlocked", Toast.LENGTH_SHORT).show();
	}

	public void OnSlideMoveGiveUp() {
	}
}
