/*
 * Holds an RGB color as three channel values and picks black or white text for it by perceived
 * brightness.
 */
package com.allalin.androidreader.util;

public class RgbColor {

	//Fields
	private long r;
	private long g;
	private long b;

	//Constructors
	public RgbColor(String value) {
		// Reads the first six characters as two-digit hex pairs in R, G, B order. A shorter string
		// or a non-hex pair throws, and anything after six characters is ignored.
		String subR = value.substring(0, 2);
		String subG = value.substring(2, 4);
		String subB = value.substring(4, 6);
		long r = Long.parseLong(subR , 16);
		long g = Long.parseLong(subG , 16);
		long b = Long.parseLong(subB , 16);
		setR(r);
		setG(g);
		setB(b);
	}

	public RgbColor(long r, long g, long b) {
		setR(r); /* between 0 and 255 */
		setG(g); /* between 0 and 255 */
		setB(b); /* between 0 and 255 */
	}

	//Getters & Setters
	public long getR() {
		return r;
	}
	public void setR(long r) {
		this.r = r;
	}
	public long getG() {
		return g;
	}
	public void setG(long g) {
		this.g = g;
	}
	public long getB() {
		return b;
	}
	public void setB(long b) {
		this.b = b;
	}

	//Methods
	public String toHexString(){
		// %02x pads each channel to two digits, so (10, 255, 0) gives 0AFF00; values above 255
		// produce more digits.
		String red = String.format("%02x", getR());
		String green = String.format("%02x", getG());
		String blue = String.format("%02x", getB());
		return (red+green+blue).toUpperCase(); 
	}

	public String getContrastingColor() {
		return prefersLightForegroundColor() ? "FFFFFF" : "000000";
	}

	public boolean prefersLightForegroundColor(){
		// Perceived brightness of the color
		long brightness = ((getR() * 299 + getG() * 587 + getB() * 114) / 1000);  
		return brightness >= 125 ? false : true;
	}
	
	public static String getContrastingColorFor(String hexColorString) {
		RgbColor myRgb = new RgbColor(hexColorString);
		return myRgb.getContrastingColor();
	}
	
}
