/*
 * Checks that the package's launch intent opens StartActivity. A size button pressed while the
 * level field is empty must set an error and start nothing. Level 3 with the second button must
 * start the game with size 1 and level id 2.
 */
package com.dravador.islandsinthestream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void launcherOpensTheChosenLevel() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		ViewGroup startLayout = (ViewGroup)start.levelEditText.getParent();
		// Child 0 is the level field, so child 2 is the second size button, the 7x7 one.
		startLayout.getChildAt(2).performClick();
		assertTrue(shadowOf(start).getNextStartedActivity()==null && start.levelEditText.getError()!=null);

		start.levelEditText.setText("3");
		startLayout.getChildAt(2).performClick();
		Intent game = shadowOf(start).getNextStartedActivity();
		assertEquals(1, game.getIntExtra("sizeIndex", -1));
		assertEquals(2, game.getIntExtra("levelId", -1));
		// Running the intent for real confirms that the game turns the zero-based id back into
		// "Level 3".
		MainGameActivity a = Robolectric.buildActivity(MainGameActivity.class, game).setup().get();
		assertTrue(MainGameActivityTest.texts(MainGameActivityTest.board(a)).contains("|Level 3|"));
	}
}
