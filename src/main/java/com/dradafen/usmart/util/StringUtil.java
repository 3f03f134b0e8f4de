package com.dradafen.usmart.util;

import java.util.regex.Pattern;

/**
 * Checks of e-mail addresses and passwords.
 */
public class StringUtil {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    /** True when every character is a digit. */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("[0-9]+");
    }

    /** True when every character is a letter. */
    public static boolean isChar(String text) {
        return text != null && text.matches("[A-Za-z]+");
    }

    /** True when the text holds a character other than a letter or a digit. */
    public static boolean isConSpeCharacters(String text) {
        return text != null && !text.matches("[A-Za-z0-9]*");
    }
}
