package pt.ib.ibdocs;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "pt.ib.ibdocs";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 3012;
  public static final String VERSION_NAME = "3.012";
}
