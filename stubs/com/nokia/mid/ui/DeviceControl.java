/*
 * Stand-in for DeviceControl of the Nokia UI API, which no registry serves and MicroEmulator does
 * not have: the backlight belongs to the phone, so setting it does nothing here.
 */
package com.nokia.mid.ui;

public class DeviceControl {
  /**
   * Both arguments are ignored here; on a Nokia phone this sets the backlight level.
   */
  public static void setLights(int light, int level) {
  }
}
