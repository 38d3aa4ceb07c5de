/*
 * Builds a vertical screen with a numeric level field above three size buttons. A click on a
 * button reads the field. For a level from 1 to 200, it starts the game with the button's size
 * index and a zero-based level id. Otherwise it shows an error on the field and starts nothing.
 */
package com.dravador.islandsinthestream;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/** The launcher: a level number and a button for each size. */
public class StartActivity extends Activity {

	EditText levelEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout startLayout = new LinearLayout(this);
		startLayout.setOrientation(LinearLayout.VERTICAL);
		levelEditText = new EditText(this);
		levelEditText.setHint("Level (1-200)");
		levelEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		startLayout.addView(levelEditText);
		String[] sizeNames = { "5x5", "7x7", "10x10" };
		for(int i=0; i<3; ++i) {
			// The loop variable keeps changing, so each listener needs its own final copy; every
			// button then opens its own size (0, 1 or 2).
			final int sizeIndex = i;
			Button sizeButton = new Button(this);
			sizeButton.setText(sizeNames[i]);
			sizeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					openLevel(sizeIndex);
				}
			});
			startLayout.addView(sizeButton);
		}
		setContentView(startLayout);
	}

	void openLevel(int sizeIndex) {
		String text = levelEditText.getText().toString();
		// Empty text and text longer than three digits become 0 before parseInt runs, so the range
		// check below rejects them; for example "12345" gives 0 and shows the error.
		int level = (text.length()==0 || text.length()>3)?0:Integer.parseInt(text);
		if(level<1 || level>200) {
			levelEditText.setError("Enter 1 to 200");
			return;
		}
		// The level is sent as levelId level-1, so typing 3 opens levelId 2.
		startActivity(new Intent(this, MainGameActivity.class).putExtra("sizeIndex", sizeIndex).putExtra("levelId", level-1));
	}
}
