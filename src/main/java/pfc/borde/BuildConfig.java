package pfc.borde;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
