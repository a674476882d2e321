/*
 * Pairs fixed target texts with values read from the running system: each requirement has a target
 * text, an actual text and a boolean status.
 */
package de.norraren.ikr.diana.core.util;

import de.norraren.ikr.base.util.SystemInfo;

import org.apache.commons.lang3.SystemUtils;

/**
 * Contains functions for getting the system requirements for the program.
 */
public class SystemRequirements {

    public static String getTargetOs() {
        return "Windows 10";
    }

    public static String getActualOs() {
        return SystemUtils.OS_NAME;
    }

    public static boolean getStatusOs() {
        return SystemUtils.IS_OS_WINDOWS_10;
    }

    public static String getTargetRam() {
        return "16 GB (oder mehr)";
    }

    public static String getActualRam() {
        return String.valueOf(getActualRamGb()) + " GB";
    }

    public static long getActualRamGb() {
        return SystemInfo.getPhysicalRamGb();
    }

    public static boolean getStatusRam() {
        // The threshold matches the target text: a reported 15 GB gives false and 16 GB gives
        // true.
        return getActualRamGb() >= 16;
    }

}
