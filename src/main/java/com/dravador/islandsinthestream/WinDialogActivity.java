/*
 * Shows the solve time from the extra_msg extra and adds a new-best line when the new_record extra
 * is true. The Close button finishes the screen, which hands its result back to whatever started
 * it.
 */
package com.dravador.islandsinthestream;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The win screen: the time, whether it is a new best, and a close button. */
public class WinDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView messageTextView = new TextView(this);
		messageTextView.setText("Solved in " + getIntent().getStringExtra("extra_msg"));
		// A missing new_record extra defaults to false, so no new-best line appears.
		if(getIntent().getBooleanExtra("new_record", false))
			messageTextView.append("\nNew best time!");
		Button closeButton = new Button(this);
		closeButton.setText("Close");
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Finishing here is what lets the caller's result handling run once the win screen
				// closes.
				finish();
			}
		});
		LinearLayout winLayout = new LinearLayout(this);
		winLayout.setOrientation(LinearLayout.VERTICAL);
		winLayout.addView(messageTextView);
		winLayout.addView(closeButton);
		setContentView(winLayout);
	}
}
