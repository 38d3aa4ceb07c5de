/*
 * Drives the game screen under Robolectric with intents, simulated touches and button clicks. It
 * then checks cell texts and colors, layout texts, saved preferences and started activities.
 * Helpers open a level by size index and zero-based level id, and read the expected cells from the
 * level asset at line sizeIndex*200+levelId. They find cells by tag and buttons by their order,
 * and turn a column and row into a screen point from the activity's grid origin and cell size.
 */
package com.dravador.islandsinthestream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainGameActivityTest {

	static MainGameActivity open(int sizeIndex, int levelId) {
		Intent intent = new Intent().putExtra("sizeIndex", sizeIndex).putExtra("levelId", levelId);
		// setup() takes the activity through create, start and resume, so the board exists when
		// this returns.
		return Robolectric.buildActivity(MainGameActivity.class, intent).setup().get();
	}

	/** A line of the level file, one token a cell: a number, '#' or '-'. */
	static String[] levelCells(int line) throws Exception {
		// Each number, '#' or '-', with an optional comma after it, becomes that token plus a
		// space, and then the text is split on spaces; for example "2,#,-" becomes "2 # - " and
		// then [2, #, -].
		return Files.readAllLines(Paths.get("src/main/assets/nurikabe_full.txt")).get(line).replaceAll("(\\d+|[#-]),?", "$1 ").split(" ");
	}

	static ViewGroup board(MainGameActivity a) {
		return a.findViewById(R.id.mainLayout);
	}

	/** The texts of a layout's views, each followed by |. */
	static String texts(ViewGroup layout) {
		String texts = "";
		for(int i=0; i<layout.getChildCount(); ++i)
			if(layout.getChildAt(i) instanceof TextView)
				texts += ((TextView)layout.getChildAt(i)).getText() + "|";
		return texts;
	}

	static void touch(MainGameActivity a, int action, int c, int r) {
		// Each cell spans cellSize plus 2 pixels, and the +5 lands inside the cell; for example
		// column 1 with cellSize 40 gives x = gridLeft+47.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, a.gridLeft+c*(a.cellSize+2)+5, a.gridTop+r*(a.cellSize+2)+5, 0));
	}

	static void tap(MainGameActivity a, int c, int r) {
		touch(a, MotionEvent.ACTION_DOWN, c, r);
		touch(a, MotionEvent.ACTION_UP, c, r);
	}

	static TextView cell(MainGameActivity a, int c, int r) {
		// Cell views are tagged CELL_TAG_BASE plus the row-major index c+r*columns.
		return board(a).findViewWithTag(a.CELL_TAG_BASE+c+r*a.columns);
	}

	static boolean shows(MainGameActivity a, int c, int r, int colorId) {
		return ((ColorDrawable)cell(a, c, r).getBackground()).getColor()==a.getColor(colorId);
	}

	/** 0 back, 1 restart, 2 help, 3 undo, 4 redo */
	static View button(MainGameActivity a, int index) {
		// Counts only Button children in layout order and decrements index until it reaches the
		// wanted one.
		for(int i=0; ; ++i)
			if(board(a).getChildAt(i) instanceof Button && index--==0)
				return board(a).getChildAt(i);
	}

	@Test
	public void opensLevelOfEachSizeWithItsNumbers() throws Exception {
		for(int sizeIndex=0; sizeIndex<3; ++sizeIndex) {
			MainGameActivity a = open(sizeIndex, 199);
			String[] expected = levelCells(sizeIndex*200+199);
			assertEquals(a.columns*a.rows, expected.length);
			for(int i=0; i<expected.length; ++i)
				assertEquals(expected[i].replaceAll("[#-]", ""), cell(a, i%a.columns, i/a.columns).getText());
			assertTrue(texts(board(a)).contains("|Level 200|"));
		}
	}

	@Test
	public void touchesMarkCellsAndShowIslandsAndBlocks() {
		// level 1 of 5x5: 2####/-#-2#/#####/-#--#/2#4-#
		MainGameActivity a = open(0, 0);
		View dot = board(a).findViewWithTag(a.ISLAND_TAG_BASE+1);
		// Three taps on one cell cycle it: first cellBg, then holeCellBg with the tagged view
		// shown, then state 0 with that view hidden.
		tap(a, 1, 0);
		assertTrue(shows(a, 1, 0, R.color.cellBg));
		tap(a, 1, 0);
		assertTrue(dot.isShown() && shows(a, 1, 0, R.color.holeCellBg));
		tap(a, 1, 0);
		assertTrue(!dot.isShown() && a.cells[0][1].state==0);

		tap(a, 1, 0);
		// One drag from (0,2) through (1,2) and (1,1) to (1,0) must mark every cell it enters,
		// like separate taps would.
		touch(a, MotionEvent.ACTION_DOWN, 0, 2);
		touch(a, MotionEvent.ACTION_MOVE, 1, 2);
		touch(a, MotionEvent.ACTION_MOVE, 1, 1);
		touch(a, MotionEvent.ACTION_MOVE, 1, 0);
		touch(a, MotionEvent.ACTION_UP, 1, 0);
		assertTrue(shows(a, 1, 1, R.color.cellBg) && shows(a, 1, 0, R.color.cellBg));
		assertEquals(Color.GREEN, cell(a, 0, 0).getCurrentTextColor());

		tap(a, 2, 0);
		tap(a, 2, 1);
		assertTrue(shows(a, 1, 0, R.color.unlitCellBg) && shows(a, 2, 1, R.color.unlitCellBg) && shows(a, 1, 2, R.color.cellBg));
		tap(a, 0, 2);
		assertEquals(Color.BLACK, cell(a, 0, 0).getCurrentTextColor());
	}

	@Test
	public void clockCountsSeconds() throws Exception {
		MainGameActivity a = open(0, 0);
		// Polls up to 30 times at 100 ms and idles the main looper so the clock's posted updates
		// run, which gives the clock about three seconds to show one second.
		for(int i=0; i<30 && !texts(board(a)).contains("|Time: 00:01|"); ++i) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(texts(board(a)).contains("|Time: 00:01|"));
	}

	@Test
	public void undoAndRedoStepThroughMoves() {
		MainGameActivity a = open(0, 0);
		tap(a, 1, 0);
		tap(a, 2, 0);
		button(a, 3).performClick();
		assertTrue(shows(a, 2, 0, R.color.holeCellBg) && shows(a, 1, 0, R.color.cellBg));
		button(a, 3).performClick();
		button(a, 3).performClick();
		assertTrue(shows(a, 1, 0, R.color.holeCellBg));
		for(int i=0; i<3; ++i)
			button(a, 4).performClick();
		assertTrue(shows(a, 1, 0, R.color.cellBg) && shows(a, 2, 0, R.color.cellBg));
	}

	@Test
	public void restartAsksThenClearsTheBoard() {
		MainGameActivity a = open(0, 0);
		tap(a, 1, 0);
		// The restart checks then run after many further moves on (2,0).
		for(int i=0; i<101; ++i)
			tap(a, 2, 0);
		// Negative comes first and must leave (1,0) marked; positive then clears the board.
		for(int which : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			assertTrue(shows(a, 1, 0, R.color.cellBg));
			button(a, 1).performClick();
			((AlertDialog)ShadowDialog.getLatestDialog()).getButton(which).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		tap(a, 2, 0);
		button(a, 3).performClick();
		// Undoing the only move made after the restart must leave (1,0) in its unmarked look with
		// state 0, so the restart left no earlier moves to undo.
		assertTrue(shows(a, 1, 0, R.color.holeCellBg) && a.cells[0][1].state==0);
	}

	@Test
	public void helpButtonOpensHelp() {
		MainGameActivity a = open(0, 0);
		button(a, 2).performClick();
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		Robolectric.buildActivity(HelpActivity.class, help).setup();
	}

	/** Marks every wall of level 5 of 7x7 after the given time, closes the win screen and returns its text. */
	static String solve(int seconds) throws Exception {
		MainGameActivity a = open(1, 4);
		// Set before any tap, so the win screen reports this time; 75 seconds prints 01:15.
		a.elapsedSeconds = seconds;
		String[] solution = levelCells(204);
		for(int i=0; i<solution.length; ++i)
			if(solution[i].equals("#"))
				tap(a, i%a.columns, i/a.columns);
		// Feeding the win screen's result code back to the game checks that closing the win screen
		// also finishes the game.
		Intent win = shadowOf(a).getNextStartedActivityForResult().intent;
		WinDialogActivity dialog = Robolectric.buildActivity(WinDialogActivity.class, win).setup().get();
		ViewGroup dialogLayout = (ViewGroup)((ViewGroup)dialog.findViewById(android.R.id.content)).getChildAt(0);
		dialogLayout.getChildAt(1).performClick();
		shadowOf(a).receiveResult(win, shadowOf(dialog).getResultCode(), null);
		assertTrue(dialog.isFinishing() && a.isFinishing());
		return texts(dialogLayout);
	}

	@Test
	public void solvingSavesTheBestTimeAndClosesTheGame() throws Exception {
		assertEquals("Solved in 01:15\nNew best time!|Close|", solve(75));
		assertEquals("Solved in 01:30|Close|", solve(90));
		android.content.SharedPreferences preferences = open(1, 4).getSharedPreferences("PREFERENCE_FILE_KEY", 0);
		// Keys join the size name, the zero-based level id and a suffix, so 7x7 level 5 uses
		// "7x7_4". The slower second solve leaves the best time at 75.
		assertEquals(1, preferences.getInt("7x7_4KEY_GAME_FINISHED_SUFFIX", 0));
		assertEquals(75, preferences.getInt("7x7_4KEY_GAME_BEST_TIME_SUFFIX", 0));
	}

	@Test
	public void backButtonAndBackKeyCloseTheGameAndStopItsClock() throws Exception {
		MainGameActivity a = open(0, 0);
		button(a, 0).performClick();
		// A second game started from the same intent is closed with the back key instead of the
		// button.
		var game = Robolectric.buildActivity(MainGameActivity.class, a.getIntent()).setup();
		MainGameActivity b = game.get();
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing() && b.isFinishing());
		game.pause().stop().destroy();
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idle();
		// More than a second of idling after destroy must leave elapsedSeconds at 0, so the
		// destroyed game's clock no longer ticks.
		assertEquals(0, b.elapsedSeconds);
	}
}
