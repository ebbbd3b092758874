/*
 * Stand-in for the application monitoring add-on's check whether it is installed: the setting
 * (system property) appmanager.installed, not installed unless it is "true".
 */
package com.adventnet.me.appmanager;

public class AppManagerAuthUtil {

    public static boolean isAppManagerInstalled() {
        return Boolean.parseBoolean(System.getProperty("appmanager.installed"));
    }
}
