package com.meldelix.ADM;

public final class R {
  private R() {}
}
