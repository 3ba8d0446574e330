package de.evnoto.tsdeos;

/**
 * Diese Klasse wird beim Build automatisch erzeugt.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "de.evnoto.tsdeos";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "ocean";
  public static final int VERSION_CODE = 100091;
  public static final String VERSION_NAME = "1.0.91";
  public static final boolean DIRECT_BATTERY = true;
}
