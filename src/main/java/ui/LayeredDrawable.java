/*
 * Draws the given drawables stacked as one layer drawable and tints the whole stack gray while the
 * pressed state is set.
 */
package ui;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.StateSet;

/** A button background of the given layers, in a darker shade while pressed. */
public class LayeredDrawable extends LayerDrawable {

	public LayeredDrawable(Drawable[] layers) {
		super(layers);
	}

	@Override
	protected boolean onStateChange(int[] states) {
		boolean pressed = StateSet.stateSetMatches(new int[] { android.R.attr.state_pressed }, states);
		// The filter multiplies each color channel by gray and adds nothing, which darkens every
		// layer; null clears the tint on release.
		setColorFilter(pressed?new LightingColorFilter(Color.GRAY, 0):null);
		return super.onStateChange(states);
	}

	@Override
	public boolean isStateful() {
		// Returning true makes views pass their state changes to onStateChange.
		return true;
	}
}
