/*
 * Plain holder for one display measurement: a picture size already converted to pixels, the
 * display's width and height, and its density scale. toString lists all five fields.
 */
package com.valrovo.reader.gui.storage;

public final class DisplaySettings {
	public int pictureWidth;

	public int pictureHeight;

	public int maxWidth;

	public int maxHeight;

	public float scale;

	/**
	 * The argument order differs from the field order, because scale sits between the display
	 * width and the display height.
	 */
	public DisplaySettings(int pictureWidth, int pictureHeight,
			int dispWidth, float scale, int dispHeight) {
		this.pictureWidth = pictureWidth;
		this.pictureHeight = pictureHeight;
		this.maxWidth = dispWidth;
		this.scale = scale;
		this.maxHeight = dispHeight;
	}

	public String toString() {
		return "[DisplaySettings] pictureWidth: " + pictureWidth
				+ " pictureHeight: " + pictureHeight + " maxWidth: " + maxWidth
				+ " maxHeight: " + maxHeight + " scale: " + scale;
	}
}
