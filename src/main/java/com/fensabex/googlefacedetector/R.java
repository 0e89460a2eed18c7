package com.fensabex.googlefacedetector;

public final class R {
	private R() {
	}
}
