package com.quadanex.cleanrobot.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's language, which follows the system locale: Spanish, German, French, Portuguese or
 * Italian when the system uses one of them, else English.
 */
public class LanguageUtil {

    /** Codes of the app's languages, in the order of their getLanguageType numbers (from 2). */
    private static final List<String> LANGUAGES = Arrays.asList("en", "es", "de", "fr", "pt", "it");

    /**
     * The language as the server and UserManualFragment number it: 2 en, 3 es, 4 de, 5 fr, 6 pt,
     * 7 it.
     */
    public static int getLanguageType() {
        return LANGUAGES.indexOf(getLanguageString()) + 2;
    }

    /** The code of the app's language, e.g. "de" (names the localized protocol page). */
    public static String getLanguageString() {
        String language = Locale.getDefault().getLanguage();
        return LANGUAGES.contains(language) ? language : "en";
    }
}
