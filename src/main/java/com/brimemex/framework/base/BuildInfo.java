/*
 * Holds compile-time constants for a release build of this library: debug off, an empty flavor,
 * and a numeric version code alongside its version name.
 */
package com.brimemex.framework.base;

public final class BuildInfo {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brimemex.framework.base";
  @Deprecated
  public static final String APPLICATION_ID_DEPRECATED = "com.brimemex.framework.base";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 243;
  public static final String VERSION_NAME = "1.3.5";
}
