package com.iflytek.commonbizhelper;

public class TextHelper {
    // Removes every match of regex; null text gives "".
    public static String replaceAll(String text, String regex) {
        return text == null ? "" : text.replaceAll(regex, "");
    }

    // Collapses runs of spaces and of blank lines, and trims.
    public static String formatText(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("[ \\t\\x0B\\f]+", " ").replaceAll("\\s*\\n\\s*", "\n").trim();
    }
}
