/*
 * Holds the application's custom permission names as string constants, so code can refer to them
 * without repeating the literals.
 */
package com.samsung.android.slinkcloud;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.samsung.android.cloudmanager.permission.C2D_MESSAGE";
    public static final String PRIVATE_ACCESS = "com.samsung.android.cloudmanager.permission.PRIVATE_ACCESS";
    public static final String PUBLIC_ACCESS = "com.samsung.android.cloudmanager.permission.PUBLIC_ACCESS";
  }
}
