/*
 * Runs one puzzle board screen. onCreate reads the chosen level line from an asset into a grid of
 * NurikabeCell objects and builds a TextView plus a hidden dot view per cell, found again later
 * through numeric tags. Each press or drag over an editable cell changes its state, then islands
 * are recomputed by flood fill, clue numbers are coloured, 2x2 wall blocks are dimmed, a text
 * snapshot is pushed onto the undo/redo history and the board is compared with the level's '#'
 * cells. A win stores results in shared preferences and opens WinDialogActivity, while a
 * once-per-second Timer updates the clock shown on screen.
 */
package com.dravador.islandsinthestream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import ui.LayeredDrawable;

public class MainGameActivity extends Activity {

	/**
	 * Side of one square cell in pixels; cells sit on a stride of cellSize+2, so a 2-pixel gap
	 * shows the frame colour as grid lines.
	 */
	int cellSize;
	
	/**
	 * Set from sizeIndex in onCreate, so the board here is always square: 5, 7 or 10 cells a side.
	 */
	int columns;
	int rows;
	int elapsedSeconds;
	/**
	 * Screen position of cell (0,0), used both to place views and to map touch coordinates back to
	 * cells.
	 */
	int gridLeft;
	int gridTop;
	NurikabeCell cells[][];
	int sizeIndex;
	int levelId;
	int lastTouchX;
	int lastTouchY;
	boolean paused;
	
	/**
	 * Cell tags run from CELL_TAG_BASE to CELL_TAG_BASE+rows*columns-1 (200..299 on a 10x10 board)
	 * and dot tags from ISLAND_TAG_BASE (1000..1099), so neither range meets the other or the
	 * button and timer tags.
	 */
	final int UNDO_BUTTON_TAG = 20001;
	final int REDO_BUTTON_TAG = 20002;
	final int CELL_TAG_BASE = 200;
	final int ISLAND_TAG_BASE = 1000;
	final int TIMER_TAG = 10007;
	
	/**
	 * Stored in NurikabeCell.state and written as one digit per cell in history snapshots; the
	 * touch cycle works modulo 3, so touches only produce 0, 1 or 2.
	 */
	final int STATE_BLANK = 0;
	final int STATE_WALL = 1;
	final int STATE_DOT = 2;
	final int STATE_MARKED = 3;
	
	Timer clockTimer;
	int helpType;
	
	/**
	 * Id of the last island numbered by assignIslandIds; the two arrays below are indexed by
	 * island id and sized rows*columns, the most islands a board can hold.
	 */
	int islandCounter;
	int[] islandSize;
	int[] islandNumberedCount;
	boolean[][] cellLitFlag;	// true = lit, false = unlit
	
	/**
	 * Snapshots written by saveState; historyIndex points at the entry that matches the board on
	 * screen.
	 */
	Vector<String> stateHistory;
	int historyIndex;
	
	boolean finished;
	
	/**
	 * Cell last painted in the current drag, or -1 when no drag is active; lastCellState is the
	 * state a drag paints onto each newly entered cell.
	 */
	int lastRow;
	int lastCol;
	int lastCellState;
	boolean cycleDirection;
	
	/**
	 * Recursive depth-first fill over the four orthogonal neighbours. A cell gets its id before
	 * its neighbours are visited, so each non-wall cell is counted once; walls return at the top
	 * and keep id -1. Recursion can go as deep as rows*columns calls, 100 on a 10x10 board.
	 */
	private void floodIsland(int c, int r) {
		if(cells[r][c].state==STATE_WALL) // wall, therefore cannot be part of an island
			return;
		cells[r][c].islandId = islandCounter;
		++islandSize[islandCounter];
		if(cells[r][c].clue != 0)
			++islandNumberedCount[islandCounter];
		if(c>0 && cells[r][c-1].islandId== -1)
			floodIsland(c-1, r);
		if(r>0 && cells[r-1][c].islandId== -1)
			floodIsland(c,r-1);
		if(c<columns-1 && cells[r][c+1].islandId== -1)
			floodIsland(c+1,r);
		if(r<rows-1 && cells[r+1][c].islandId== -1)
			floodIsland(c,r+1);
	}
	
	/**
	 * Rebuilds every island from scratch. An island is any connected group of non-wall cells, so
	 * blank and dot cells both count; islandCounter ends at the island count minus one, or -1 when
	 * all cells are walls.
	 */
	private void assignIslandIds() {
		for(int c=0; c<columns; ++c)
			for(int r=0; r<rows; ++r)
				cells[r][c].islandId = -1;
		for(int i=0; i<columns*rows; ++i) {
			islandSize[i] = 0;
			islandNumberedCount[i] = 0;
		}
		islandCounter = -1;
		for(int r=0; r<rows; ++r)
			for(int c=0; c<columns; ++c)
				if(cells[r][c].state!=STATE_WALL && cells[r][c].islandId==-1) {
					// Incrementing before each fill makes ids start at 0.
					++islandCounter;
					floodIsland(c, r);
				}
	}
	
	/**
	 * Needs island ids from assignIslandIds first. Clue cells cannot be touched, so they never
	 * become walls by touch and always belong to an island.
	 */
	private void refreshClueColors() {
		RelativeLayout mainLayout = findViewById(R.id.mainLayout);
		for(int r=0; r<rows; ++r)
			for(int c=0; c<columns; ++c)
				if(cells[r][c].clue > 0) {
					// find the corresponding island size and colour the TextView
					int isize = islandSize[cells[r][c].islandId];
					int numbers = islandNumberedCount[cells[r][c].islandId];
					// Example: a 3 in a three-cell island holding no other clue turns green; if
					// that island also holds another clue, numbers is 2 and it stays black.
					boolean correct = (isize==cells[r][c].clue && numbers==1);
					((TextView)mainLayout.findViewWithTag(CELL_TAG_BASE+c+r*columns)).setTextColor(correct?Color.GREEN:Color.BLACK);
					cells[r][c].correct = correct;
				}
	}
	
	/**
	 * Starts with every cell lit, unlights each cell covered by some all-wall 2x2 block and
	 * repaints only views whose flag changed. Lit cells get cellBg whatever their state, so the
	 * caller must repaint a cell that has stopped being a wall.
	 */
	private void refreshCellBackgrounds() {
		boolean[][] newCellLitFlag = new boolean[rows][columns]; // false = not lit
		for(int r=0; r<rows; ++r)
			for(int c=0; c<columns; ++c)
				newCellLitFlag[r][c] = true;
		
		RelativeLayout mainLayout = findViewById(R.id.mainLayout);
		Resources rsr = getResources();
		// every 2x2 block of walls is shown unlit
		for(int r=0; r<=rows-2; ++r)
			for(int c=0; c<=columns-2; ++c) {
				if(cells[r][c].state==STATE_WALL && cells[r][c+1].state==STATE_WALL && cells[r+1][c].state==STATE_WALL && cells[r+1][c+1].state==STATE_WALL) {
					newCellLitFlag[r][c] = false;
					newCellLitFlag[r][c+1] = false;
					newCellLitFlag[r+1][c] = false;
					newCellLitFlag[r+1][c+1] = false;
				}
				if(newCellLitFlag[r][c]!=cellLitFlag[r][c])
					((TextView)mainLayout.findViewWithTag(CELL_TAG_BASE+c+r*columns)).setBackgroundColor(newCellLitFlag[r][c]?rsr.getColor(R.color.cellBg):rsr.getColor(R.color.unlitCellBg));
				if(newCellLitFlag[r+1][c]!=cellLitFlag[r+1][c])
					((TextView)mainLayout.findViewWithTag(CELL_TAG_BASE+c+(r+1)*columns)).setBackgroundColor(newCellLitFlag[r+1][c]?rsr.getColor(R.color.cellBg):rsr.getColor(R.color.unlitCellBg));
				if(newCellLitFlag[r][c+1]!=cellLitFlag[r][c+1])
					((TextView)mainLayout.findViewWithTag(CELL_TAG_BASE+(c+1)+r*columns)).setBackgroundColor(newCellLitFlag[r][c+1]?rsr.getColor(R.color.cellBg):rsr.getColor(R.color.unlitCellBg));
				if(newCellLitFlag[r+1][c+1]!=cellLitFlag[r+1][c+1])
					((TextView)mainLayout.findViewWithTag(CELL_TAG_BASE+(c+1)+(r+1)*columns)).setBackgroundColor(newCellLitFlag[r+1][c+1]?rsr.getColor(R.color.cellBg):rsr.getColor(R.color.unlitCellBg));
				// Writing back inside the loop means a cell shared by overlapping blocks is
				// compared against what was just painted, so it is repainted only when its flag
				// really changes; the last block holding a cell comes after any block that could
				// unlight it.
				cellLitFlag[r][c] = newCellLitFlag[r][c];
				cellLitFlag[r+1][c] = newCellLitFlag[r+1][c];
				cellLitFlag[r][c+1] = newCellLitFlag[r][c+1];
				cellLitFlag[r+1][c+1] = newCellLitFlag[r+1][c+1];
			}
	}
	
	/**
	 * Handles one press or one drag step over column c, row r, which may lie outside the grid. A
	 * press cycles the cell's state; a drag step copies lastCellState onto the cell.
	 */
	public void onCellTouched(int c, int r, boolean touched) {
		if(c<0 || r<0 || c>=columns || r>=rows)
			return;
		if(finished)
			return;
		if(cells[r][c].editable==false)
			return;
		// Skips the cell the drag just painted, so several move events inside one cell apply only
		// once.
		if(c==lastCol && r==lastRow)
			return;
		int newState;
		// With cycleDirection true the cycle is blank 0 → wall 1 → dot 2 → blank 0; a step of 2
		// would run it backwards.
		if(touched)
			newState = (cells[r][c].state + (cycleDirection?1:2)) % 3;
		else
			newState = lastCellState;

		TextView textView = findViewById(R.id.mainLayout).findViewWithTag(CELL_TAG_BASE+c+r*columns);
		View dotView = findViewById(R.id.mainLayout).findViewWithTag(ISLAND_TAG_BASE+c+r*columns);
		dotView.setVisibility(newState==STATE_DOT?View.VISIBLE:View.INVISIBLE);
		cells[r][c].state = newState;
		// Island ids must be current before clue colours are computed, and all refreshes must
		// finish before saveState records lit and correct flags.
		assignIslandIds();
		refreshClueColors();
		refreshCellBackgrounds();
		// Sets the touched cell's final colour, overriding the cellBg that refreshCellBackgrounds
		// gives a cell that just stopped being an unlit wall: holeCellBg for non-walls, lit or
		// unlit wall colour otherwise.
		textView.setBackgroundColor((newState==STATE_WALL)?(cellLitFlag[r][c]?getResources().getColor(R.color.cellBg):getResources().getColor(R.color.unlitCellBg)):getResources().getColor(R.color.holeCellBg));
		saveState(false);

		// May call showWinDialog, which sets finished and blocks all later touches.
		checkSolved();
		
		// Only a press sets the paint state, so a drag begun by turning a blank into a wall paints
		// walls on every cell it crosses.
		if(touched)
			lastCellState = cells[r][c].state;
		lastCol = c;
		lastRow = r;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if(finished)
			return false;
		
		int x = (int) me.getX();
		int y = (int) me.getY();

		int a = me.getAction();
		if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_MOVE) {
			// Example: stride 42 (cellSize 40), gridLeft 10, x = 100 gives (100-10)/42 = 2, column
			// 2. Only a press cycles; a move repeats the press's result.
			onCellTouched((x-gridLeft)/(cellSize+2), (y-gridTop)/(cellSize+2), a == MotionEvent.ACTION_DOWN);
		} else {
			// Any other action, such as lifting the finger, ends the drag so the next press may
			// hit the same cell again.
			lastCol = -1;
			lastRow = -1;
		}
		return false;
	}

	/**
	 * A snapshot is three row-major strings of rows*columns characters (states, lit flags, correct
	 * flags) joined by commas; a 5x5 board gives 25+1+25+1+25 = 77 characters.
	 */
	void saveState(boolean clearAllHistory) {
		String s1 = "";
		String s2 = "";
		String s3 = "";
		for(int r=0; r<rows; ++r)
			for(int c=0; c<columns; ++c) {
				s1 += Integer.toString(cells[r][c].state);
				s2 += cellLitFlag[r][c]?"1":"0";
				s3 += cells[r][c].correct?"1":"0";
			}
		while(historyIndex+1<stateHistory.size()) // rewinded and then took an action...the old future history is now discarded
			stateHistory.removeElementAt(stateHistory.size()-1);
		stateHistory.add(s1+","+s2+","+s3);
		++historyIndex;
		// When a 101st entry arrives the oldest is dropped and the index shifted down so it still
		// names the same snapshot.
		while(stateHistory.size()>100) { // keep at most 100 entries
			--historyIndex;
			stateHistory.removeElementAt(0);
		}
	}
	
	/**
	 * The board counts as solved when the wall cells are exactly the cells marked '#'; dots and
	 * blanks are not told apart. The XOR is true on the first mismatch.
	 */
	public void checkSolved() {
		for(int r=0; r<rows; ++r)
			for(int c=0; c<columns; ++c)
				if((cells[r][c].state==STATE_WALL) ^ (cells[r][c].kind==1))
					return;
		showWinDialog();
	}
	
	/**
	 * Reads the whole asset into one buffer sized by available() and decodes it with the platform
	 * default charset; on IOException it prints the trace and returns "".
	 */
	public String readAssetText(String assetName) {
		AssetManager assetManager = getAssets();
		InputStream inputStream;
		String ret = "";
		try {
			inputStream = assetManager.open(assetName);
		  int size = inputStream.available();
		  byte[] buffer = new byte[size];
		  inputStream.read(buffer);
		  inputStream.close();
		  ret = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public void showWinDialog() {
		// Keys start with size and level, e.g. "7x7_3" for level index 3 on a 7x7 board.
		SharedPreferences sharedPref = getSharedPreferences("PREFERENCE_FILE_KEY",Context.MODE_PRIVATE);
		String prefix = ""+columns+"x"+rows+"_"+levelId;
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(prefix+"KEY_GAME_FINISHED_SUFFIX", 1);
		int best = sharedPref.getInt(prefix+"KEY_GAME_BEST_TIME_SUFFIX",0);
		boolean newRecord = false;
		// A stored best of 0 means no time yet. Example: best 95 and elapsed 80 saves 80 as a new
		// record; elapsed 120 keeps 95.
		if(best==0 || best>elapsedSeconds) {
			newRecord = true;
			editor.putInt(prefix+"KEY_GAME_BEST_TIME_SUFFIX", elapsedSeconds);
		}
		editor.putInt("KEY_KEY_AD_COUNTER", sharedPref.getInt("KEY_KEY_AD_COUNTER", 0)+1);
		editor.apply();
		if(sharedPref.getInt("KEY_HAS_RATED_OR_REJECTED_RATING", 0)!=1) {
			editor.putInt("KEY_RATING_COUNTER", sharedPref.getInt("KEY_RATING_COUNTER", 0)+1);
			editor.apply();
		}
		// Also makes the timer cancel itself on its next tick.
		finished = true;
		
	    Intent intent = new Intent(this, WinDialogActivity.class);
	    // Example: 80 seconds becomes "01:20".
	    intent.putExtra("extra_msg", String.format(Locale.ENGLISH,"%02d:%02d", elapsedSeconds/60, elapsedSeconds%60));
	    intent.putExtra("new_record", newRecord);
	    intent.putExtra("has_next_level", false);
	    // onActivityResult closes this screen whatever result the dialog returns.
	    startActivityForResult(intent, 1);
	}

	public void finishActivity() {
		super.finish();
		// Called right after finish, a zero transition turns off the closing animation;
		// onBackPressed and onActivityResult do the same.
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
		overridePendingTransition(0, 0);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen);
		
		elapsedSeconds = 0;
		lastTouchX = -1;
		lastTouchY = -1;
		paused = false;
		stateHistory = new Vector<String>();
		historyIndex = -1;
		lastCol = -1;
		lastRow = -1;
		lastCellState = STATE_BLANK;
		cycleDirection = true;
		finished = false;
		
		Bundle extras = getIntent().getExtras();
		// Requires the launching intent to carry sizeIndex and levelId extras.
		sizeIndex = extras.getInt("sizeIndex");
		if(sizeIndex==0)
			columns = rows = 5;
		else if(sizeIndex==1)
			columns = rows = 7;
		else
			columns = rows = 10;
		levelId = extras.getInt("levelId");
		
		// each size has 200 levels, one per line
		String content = readAssetText("nurikabe_full.txt");
		String[] levels = content.split("\n");
		String rawBoard = levels[sizeIndex*200+levelId].trim();

		int totalCells = columns*rows;
		islandNumberedCount = new int[totalCells];
		islandSize = new int[totalCells];
		cellLitFlag = new boolean[rows][columns];
		
		cells = new NurikabeCell[rows][columns];
		for(int i=0; i<rows; ++i)
			for(int j=0; j<columns; ++j) {
				cells[i][j] = new NurikabeCell();
				cells[i][j].state = STATE_BLANK;
				cells[i][j].correct = false;
				cellLitFlag[i][j] = true;
			}
		int cellCounter = 0;
		// Commas are skipped; every other character, or pair of digits, fills the next cell in
		// row-major order, so row = counter/columns and column = counter%columns.
		for(int k=0; k<rawBoard.length(); ++k)
			if(rawBoard.charAt(k)!=',') {
				int currentRow = cellCounter/columns;
				int currentCol = cellCounter%columns;
				if(rawBoard.charAt(k)>='0' && rawBoard.charAt(k)<='9') {
					// number
					int value = rawBoard.charAt(k)-'0';
					// One character of lookahead joins two digits into one clue, so "12" fills a
					// single cell with 12.
					if(k<rawBoard.length()-1 && rawBoard.charAt(k+1)>='0' && rawBoard.charAt(k+1)<='9') {
						value = value*10 + (rawBoard.charAt(k+1)-'0');
						++k; // second digit consumed
					}
					cells[currentRow][currentCol].kind = 0;
					cells[currentRow][currentCol].clue = value;
					cells[currentRow][currentCol].editable = false;
				} else {
					// normally either '-' or '#'
					cells[currentRow][currentCol].kind = (rawBoard.charAt(k)=='#')?1:0;
					cells[currentRow][currentCol].editable = true;
				}
				++cellCounter;
			}
		// Entry 0 of the history is always the empty starting board, and historyIndex becomes 0.
		// undoMove relies on this.
		saveState(true);
		Display display = getWindowManager().getDefaultDisplay();
		int screenX = display.getWidth();
		int screenY = display.getHeight();
		
		// Create table background
		RelativeLayout mainLayout = findViewById(R.id.mainLayout);
		
		// Example: screenX 480 and 5 columns gives 480*0.9375/6 = 75 pixels.
		cellSize = (int) (screenX * 0.9375 / (columns + 1));
		// Centres the frame horizontally and adds 3 to sit the first cell inside its border.
		// Example: 5*77+6 = 391, (480-391)/2 = 44.5, plus 3 gives 47.
		gridLeft = (int) (((screenX - (columns * (cellSize + 2) + 6)) / 2.0) + 2 + 1);
		gridTop = (int) (screenY * 0.12 + 2 + 1);
		View gridFrame = new View(this);
		RelativeLayout.LayoutParams gridFrameLP = new RelativeLayout.LayoutParams(columns * (cellSize + 2) + 6, rows * (cellSize + 2) + 6);
		gridFrameLP.leftMargin = gridLeft - 4;
		gridFrameLP.topMargin = gridTop - 4;
		
		gridFrame.setLayoutParams(gridFrameLP);
		gridFrame.setBackgroundColor(Color.rgb(86, 86, 86));
		mainLayout.addView(gridFrame);
		
		// Create table cells
		Typeface nurikabeFont = Typeface.createFromAsset(getAssets(), "fonts/proN-w4-new.ttf");
		Resources rsr = getResources();
		int fontResourceId = R.dimen.tableCellWidth10;
		// Sizes not listed keep the 10-column text size set above.
		switch (columns) {
			case 5:
			case 6:
				fontResourceId = R.dimen.tableCellWidth5;
				break;
			case 7:
				fontResourceId = R.dimen.tableCellWidth7;
				break;
			case 8:
				fontResourceId = R.dimen.tableCellWidth8;
				break;
			case 9:
				fontResourceId = R.dimen.tableCellWidth9;
				break;
			case 10:
				fontResourceId = R.dimen.tableCellWidth10;
				break;
		}
		float fontSize = getResources().getDimension(fontResourceId);
		// The dot is a third of a cell, centred by offsetting (cellSize-islandDotSize)/2 on each
		// axis.
		int islandDotSize = cellSize / 3;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				NurikabeCell currentCell = cells[r][c];
				TextView currentCellView = new TextView(this);
				currentCellView.setTag(c+CELL_TAG_BASE+r*columns);	// assign a unique num for each cell
				RelativeLayout.LayoutParams thisCellLP = new RelativeLayout.LayoutParams(cellSize, cellSize);
				thisCellLP.leftMargin = gridLeft + c * (cellSize + 2);
				thisCellLP.topMargin = gridTop + r * (cellSize + 2);
				
				currentCellView.setLayoutParams(thisCellLP);
				currentCellView.setGravity(Gravity.CENTER);
				currentCellView.setTextColor(Color.BLACK);
				currentCellView.setTypeface(nurikabeFont,Typeface.BOLD);
				currentCellView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
				currentCellView.setText(currentCell.clue==0?"":("" + currentCell.clue));
				currentCellView.setShadowLayer(0.01f, 2, 2, Color.LTGRAY);
				
				currentCellView.setBackgroundColor(rsr.getColor(R.color.holeCellBg));
				mainLayout.addView(currentCellView);
				
				View islandDot = new View(this);
				islandDot.setTag(c+ISLAND_TAG_BASE+r*columns);	// assign a unique num for each cell
				RelativeLayout.LayoutParams islandDotLP = new RelativeLayout.LayoutParams(islandDotSize, islandDotSize);
				islandDotLP.leftMargin = gridLeft + c * (cellSize + 2) + (cellSize-islandDotSize)/2;
				islandDotLP.topMargin = gridTop + r * (cellSize + 2) + (cellSize-islandDotSize)/2;
				
				islandDot.setLayoutParams(islandDotLP);
				islandDot.setVisibility(View.INVISIBLE);
				islandDot.setBackgroundColor(Color.BLACK);
				mainLayout.addView(islandDot);
			}
		}
		
		Typeface arialRoundedFont = Typeface.createFromAsset(getAssets(), "fonts/Arial Rounded Bold.ttf");
		TextView levelTextView = new TextView(this);
		levelTextView.setText("Level "+(levelId+1));
		// The header and buttons are placed as fractions of a 320x480 reference layout scaled to
		// the real screen.
		RelativeLayout.LayoutParams levelTextLP = new RelativeLayout.LayoutParams(screenX * 184 / 320, screenY * 25 / 480);
		levelTextLP.leftMargin = screenX*106/320;
		levelTextLP.topMargin = screenY*5/480;
		levelTextView.setLayoutParams(levelTextLP);
		levelTextView.setGravity(Gravity.CENTER);
		levelTextView.setTypeface(arialRoundedFont);
		levelTextView.setTextColor(Color.BLACK);
		levelTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.levelTextSize));
		mainLayout.addView(levelTextView);
		
		TextView timeTextView = new TextView(this);
		timeTextView.setTag(TIMER_TAG);
		RelativeLayout.LayoutParams timeTextLP = new RelativeLayout.LayoutParams(screenX * 80 / 320, screenY * 25 / 480);
		timeTextLP.leftMargin = screenX*70/320;
		timeTextLP.topMargin = screenY*30/480;
		timeTextView.setLayoutParams(timeTextLP);
		timeTextView.setGravity(Gravity.CENTER);
		timeTextView.setTextColor(Color.BLACK);
		timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.tableTextSizeMini));
		mainLayout.addView(timeTextView);
		
		timeTextView.setText(String.format("Time: %02d:%02d", elapsedSeconds/60, elapsedSeconds%60));
		clockTimer = new Timer();
		// First tick after one second, then every second, on the Timer's own thread.
		clockTimer.schedule(new TimerTickTask(), 1000, 1000);
		
		View backButton = new Button(this);
		RelativeLayout.LayoutParams backButtonLP = new RelativeLayout.LayoutParams(screenX*37/320,screenY*37/480);
		backButtonLP.leftMargin = screenX*7/320;
		backButtonLP.topMargin = screenY*8/480;
		backButton.setLayoutParams(backButtonLP);
		Drawable[] backButtonLayers = { getResources().getDrawable(R.drawable.btn_back_0)};
		backButton.setBackgroundDrawable(new LayeredDrawable(backButtonLayers));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finishActivity();
			}
		});
		mainLayout.addView(backButton);

		int sidePanelImageSize = Math.min(screenX*35/320,screenY*35/480);

		View restartButton = new Button(this);
		RelativeLayout.LayoutParams restartButtonLP = new RelativeLayout.LayoutParams(sidePanelImageSize,sidePanelImageSize);
		restartButtonLP.leftMargin = screenX*275/320;
		restartButtonLP.topMargin = screenY*390/480;
		restartButton.setLayoutParams(restartButtonLP);
		Drawable[] restartButtonLayers = { getResources().getDrawable(R.drawable.btn_dogecoin_0)};
		restartButton.setBackgroundDrawable(new LayeredDrawable(restartButtonLayers));
		restartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				restartOnClick(arg0);
			}
		});
		mainLayout.addView(restartButton);
		
		View helpButton = new Button(this);
		// The help button is no larger than the gap above the timer text.
		int helpButtonSize = Math.min(screenX*30/320,timeTextLP.topMargin);
		RelativeLayout.LayoutParams helpButtonLP = new RelativeLayout.LayoutParams(helpButtonSize,helpButtonSize);
		helpButtonLP.leftMargin = screenX*250/320;
		helpButtonLP.topMargin = screenY*7/480;
		helpButton.setLayoutParams(helpButtonLP);
		Drawable[] helpButtonLayers = { getResources().getDrawable(R.drawable.btn_help_0)};
		helpButton.setBackgroundDrawable(new LayeredDrawable(helpButtonLayers));
		helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				openHelp();
			}
		});
		mainLayout.addView(helpButton);
		
		View undoButton = new Button(this);
		RelativeLayout.LayoutParams undoButtonLP = new RelativeLayout.LayoutParams(sidePanelImageSize,sidePanelImageSize);
		undoButtonLP.leftMargin = screenX*173/320;
		undoButtonLP.topMargin = screenY*390/480;
		undoButton.setLayoutParams(undoButtonLP);
		undoButton.setTag(UNDO_BUTTON_TAG);
		Drawable[] undoButtonLayers = { getResources().getDrawable(R.drawable.btn_undo_0)};
		undoButton.setBackgroundDrawable(new LayeredDrawable(undoButtonLayers));
		undoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				undoMove();
			}
		});
		mainLayout.addView(undoButton);

		View redoButton = new Button(this);
		RelativeLayout.LayoutParams redoButtonLP = new RelativeLayout.LayoutParams(sidePanelImageSize,sidePanelImageSize);
		redoButtonLP.leftMargin = screenX*224/320;
		redoButtonLP.topMargin = screenY*390/480;
		redoButton.setLayoutParams(redoButtonLP);
		redoButton.setTag(REDO_BUTTON_TAG);
		Drawable[] redoButtonLayers = { getResources().getDrawable(R.drawable.btn_redo_0)};
		redoButton.setBackgroundDrawable(new LayeredDrawable(redoButtonLayers));
		redoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				redoMove();
			}
		});
		mainLayout.addView(redoButton);
	}

	public void restartOnClick(View v) {
    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    alertDialog.setTitle(getString(R.string.game_restart_confirmation_title));
    alertDialog.setMessage(getString(R.string.game_restart_confirmation_msg));
    // Only confirming runs resetBoard; the cancel listener does nothing beyond the dialog closing.
    alertDialog.setButton(getString(R.string.game_restart_confirmation_ok), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      	resetBoard();
      }
    });
    alertDialog.setButton2(getString(R.string.game_restart_confirmation_cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    alertDialog.show();
	}
	
	/**
	 * Runs on the Timer thread and posts its work with runOnUiThread, so elapsedSeconds, finished
	 * and the views are only touched on the UI thread.
	 */
	class TimerTickTask extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(paused)
						return;
					if(finished) {
						// cancel stops future ticks and purge drops cancelled tasks from the
						// queue.
						clockTimer.cancel();
						clockTimer.purge();
						return;
					}
					// 5999 seconds is 99:59, the largest value the two-digit minutes field can
					// show.
					if(elapsedSeconds<5999)
						++elapsedSeconds;
					RelativeLayout mainLayout = findViewById(R.id.mainLayout);
					TextView timerTextView = mainLayout.findViewWithTag(TIMER_TAG);
					timerTextView.setText(String.format("Time: %02d:%02d", elapsedSeconds/60, elapsedSeconds%60));
				}
			});
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops ticks from posting work for a destroyed activity.
		clockTimer.cancel();
	}
	
	public void openHelp() {
		Intent i = new Intent(MainGameActivity.this, HelpActivity.class);
		i.putExtra("type", helpType);
		startActivity(i);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Acts only when a later snapshot exists past historyIndex.
	 */
	public void redoMove() {
		if(historyIndex+1>=stateHistory.size())
			return;
		restoreState(false);
	}
	
	/**
	 * Moves historyIndex one step, then redraws every cell from that snapshot: state, dot
	 * visibility, background, lit flag, correct flag and clue colour. Island ids are left as they
	 * were; onCellTouched recomputes them before use.
	 */
	public void restoreState(boolean backward) {
		// The index moves before it is read, so callers must check bounds first.
		historyIndex = backward?(historyIndex-1):(historyIndex+1);
		String currentState = stateHistory.elementAt(historyIndex);
		String[] tokens = currentState.split(",");
		currentState = tokens[0];
		String litFlags = tokens[1];
		String correctFlags = tokens[2];
		
		RelativeLayout mainLayout = findViewById(R.id.mainLayout);
		Resources rsr = getResources();
		for(int r=0; r<rows; ++r)
			for(int c=0; c<columns; ++c) {
				NurikabeCell currentCell = cells[r][c];
				cellLitFlag[r][c] = litFlags.charAt(r*columns+c)=='1';
				int savedState = currentState.charAt(r*columns+c)-'0';
				currentCell.state = savedState;
				TextView ctv = mainLayout.findViewWithTag(c+CELL_TAG_BASE+r*columns);
				View idv = mainLayout.findViewWithTag(c+ISLAND_TAG_BASE+r*columns);
				idv.setVisibility(savedState==STATE_DOT?View.VISIBLE:View.INVISIBLE);
				ctv.setBackgroundColor((savedState==STATE_WALL)?(cellLitFlag[r][c]?rsr.getColor(R.color.cellBg):rsr.getColor(R.color.unlitCellBg)):rsr.getColor(R.color.holeCellBg));
				currentCell.correct = correctFlags.charAt(r*columns+c)=='1';
				if(currentCell.clue!=0)
					((TextView)mainLayout.findViewWithTag(c+CELL_TAG_BASE+r*columns)).setTextColor(currentCell.correct?Color.GREEN:Color.BLACK);
			}
	}
	
	/**
	 * Clears every cell and its views; the clock and elapsedSeconds keep running.
	 */
	public void resetBoard() {
		RelativeLayout mainLayout = findViewById(R.id.mainLayout);
		Resources rsr = getResources();
		for(int r=0; r<rows; ++r)
			for(int c=0; c<columns; ++c) {
				NurikabeCell currentCell = cells[r][c];
				currentCell.state = STATE_BLANK;
				currentCell.correct = false;
				cellLitFlag[r][c] = true;
				TextView ctv = mainLayout.findViewWithTag(c+CELL_TAG_BASE+r*columns);
				View idv = mainLayout.findViewWithTag(c+ISLAND_TAG_BASE+r*columns);
				ctv.setBackgroundColor(rsr.getColor(R.color.holeCellBg));
				ctv.setTextColor(Color.BLACK);
				idv.setVisibility(View.INVISIBLE);
			}
		// History starts again from the cleared board, as entry 0.
		historyIndex = -1;
		stateHistory.removeAllElements();
		saveState(true);
	}

	public void undoMove() {
		// Needs historyIndex above 0 so that historyIndex-1 is still a valid entry.
		if(stateHistory.size()<2 || historyIndex<=0 || historyIndex>stateHistory.size()-1)
			return;
		restoreState(true);
	}
}
