/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.sd.instalxpert;

public final class Manifest {
  public static final class permission {

    public static final String C2D_MESSAGE = "com.sd.instalxpert.permission.C2D_MESSAGE";
  }
}
