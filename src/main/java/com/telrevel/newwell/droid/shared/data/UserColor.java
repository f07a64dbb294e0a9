/*
 * Groups a named colour choice with its bitmap and the int colour used for the name.
 */
package com.telrevel.newwell.droid.shared.data;

import android.graphics.drawable.BitmapDrawable;

public class UserColor {
	private String colorName;
	/**
	 * Held by reference; the same drawable object passed in is returned by getBitmap.
	 */
	private BitmapDrawable bitmap;
	private int nameColor;
	
	public UserColor() {}
	
	public UserColor(String colorName, BitmapDrawable bitmap, int nameColor) {
		// The name is routed through its setter; the other two fields are assigned directly.
		setColorName(colorName);
		this.bitmap = bitmap;
		this.nameColor = nameColor;
	}
	
	public void setBitmap(BitmapDrawable bitmap) {
		this.bitmap = bitmap;
	}
	
	public BitmapDrawable getBitmap() {
		return this.bitmap;
	}
	
	public void setNameColor(int nameColor) {
		this.nameColor = nameColor;
	}
	
	public int getNameColor() {
		return this.nameColor;
	}

	public void setColorName(String colorName) {
		this.colorName = colorName;
	}

	public String getColorName() {
		return colorName;
	}
}
