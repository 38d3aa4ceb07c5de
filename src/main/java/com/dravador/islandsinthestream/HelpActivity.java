/*
 * Shows the help text resource in a single text view wrapped in a scroll view, so help longer than
 * the screen can be scrolled.
 */
package com.dravador.islandsinthestream;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/** How to play: the rules and the controls. */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView helpTextView = new TextView(this);
		helpTextView.setText(R.string.help_text);
		ScrollView helpScrollView = new ScrollView(this);
		helpScrollView.addView(helpTextView);
		setContentView(helpScrollView);
	}
}
