/*
 * Holds one cell's values as plain package-visible fields with no behavior.
 */
package com.dravador.islandsinthestream;

/** A board cell; kind is its solution: 1 a wall, 0 an island. */
public class NurikabeCell {
	int state;
	int clue;
	int kind;
	int islandId;
	boolean editable;
	boolean correct;
}
