// Stand-in for the Amazon purchasing SDK (stubs/): where a page of purchase updates starts.
package com.amazon.inapp.purchasing;

public class Offset {
	public static final Offset BEGINNING = new Offset(0);

	final int index;

	Offset(int index) {
		this.index = index;
	}

	public static Offset fromString(String s) {
		return new Offset(Integer.parseInt(s));
	}

	@Override
	public String toString() {
		return String.valueOf(index);
	}
}
