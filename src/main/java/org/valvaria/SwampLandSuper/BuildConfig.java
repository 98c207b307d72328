package org.valvaria.SwampLandSuper;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
