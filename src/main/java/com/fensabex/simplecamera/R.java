package com.fensabex.simplecamera;

public final class R {
  private R() {}
}
