/*
 * Wraps the Commons Lang blank check, which is true for null, empty or whitespace-only strings.
 */
package ru.welvatec;

import org.apache.commons.lang3.StringUtils;

public class PbStringUtils {

    private PbStringUtils() {
        // prevent instantiation
    }

    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }
}
