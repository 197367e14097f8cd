package com.dravatec.utilities;

import org.apache.commons.lang3.CharUtils;

/**
 * The two character helpers of commons-lang used by the sync JSON escaping. They must match the
 * server's escaping exactly, because escaped text goes into the table ETag digests.
 */
public final class ApacheStringUtil {

    private ApacheStringUtil() {
    }

    /**
     * True for the characters 32 (space) to 126 ('~'); false for control characters, DEL and
     * everything outside ASCII.
     */
    public static boolean isAsciiPrintable(char ch) {
        return CharUtils.isAsciiPrintable(ch);
    }

    /**
     * The Java escape of the character with four lower-case hex digits, e.g. 'é' gives "\u00e9".
     */
    public static String unicodeEscaped(char ch) {
        return CharUtils.unicodeEscaped(ch);
    }
}
