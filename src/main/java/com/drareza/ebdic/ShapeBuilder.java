package com.drareza.ebdic;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds rounded, gradient-filled backgrounds in code from "#aarrggbb" colour strings.
 */
public class ShapeBuilder {

	/**
	 * A top-to-bottom gradient from startColor through centerColor (left out when "") to endColor,
	 * with a border of strokeWidth px (dashed when dashWidth > 0). corners holds the top-left,
	 * top-right, bottom-right and bottom-left radii in px; null means square corners.
	 */
	public static Drawable buildShapeFromColors(String strokeColor, String startColor, String centerColor,
			String endColor, int strokeWidth, float dashWidth, float[] corners) {
		int[] colors;
		if (centerColor == null || centerColor.length() == 0)
			colors = new int[] { Color.parseColor(startColor), Color.parseColor(endColor) };
		else
			colors = new int[] { Color.parseColor(startColor), Color.parseColor(centerColor),
					Color.parseColor(endColor) };
		GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		shape.setShape(GradientDrawable.RECTANGLE);
		if (strokeWidth > 0)
			shape.setStroke(strokeWidth, Color.parseColor(strokeColor), dashWidth, dashWidth);
		if (corners != null) {
			shape.setCornerRadii(new float[] { corners[0], corners[0], corners[1], corners[1], corners[2],
					corners[2], corners[3], corners[3] });
		}
		return shape;
	}

	/**
	 * A button background: the first four colours when idle, the next four while pressed.
	 */
	public static Drawable buildSelectorShapeFromColors(String strokeColor, String startColor, String centerColor,
			String endColor, String pressedStrokeColor, String pressedStartColor, String pressedCenterColor,
			String pressedEndColor, int strokeWidth, float dashWidth, float[] corners) {
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed }, buildShapeFromColors(pressedStrokeColor,
				pressedStartColor, pressedCenterColor, pressedEndColor, strokeWidth, dashWidth, corners));
		selector.addState(new int[] {},
				buildShapeFromColors(strokeColor, startColor, centerColor, endColor, strokeWidth, dashWidth, corners));
		return selector;
	}
}
