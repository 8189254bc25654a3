package com.lanrano.multibubbles.trial.misc;

/**
 * Up to three values handed between the network and the screens, or kept as a view's tag.
 */
public class TagData {
	public long arg1;
	public int arg2;
	public String arg3;
	
	public TagData(long arg1, int arg2) {
		this.arg1 = arg1;
		this.arg2 = arg2;
	}
	
	public TagData(long arg1, String arg3) {
		this.arg1 = arg1;
		this.arg3 = arg3;
	}
	
	public TagData(long arg1, int arg2, String arg3) {
		this(arg1, arg2);
		this.arg3 = arg3;
	}
}
