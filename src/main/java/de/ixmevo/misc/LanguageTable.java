package de.ixmevo.misc;

import de.ixmevo.Strings;

/**
 * Tables indexed by the settings: language codes, currency names,
 * picture limits, and the hints shown in the loading dialog.
 */
public class LanguageTable
{
    /** Language codes for the text requests, indexed by AppConfig.languageIndex */
    public static String[] languageCodes = { "en", "de", "fr" };

    /** Currency names, indexed by AppConfig.currencyIndex() */
    public static String[] currencyNames = { "USD", "GBP", "EUR" };

    /** Most pictures asked for in one request, indexed by AppConfig.picLimitIndex */
    public static int[] picLimits = { 5, 3, 1 };

    /** Number of hint texts, keys HINT_0 .. HINT_4 */
    private static final int HINT_COUNT = 5;

    /** The hint shown next */
    private static int hintIndex = 0;

    /**
     * Returns the next hint text, going round all hints.
     */
    public static synchronized String nextHint()
    {
        String hint = Strings.get ( "HINT_" + hintIndex );
        hintIndex = ( hintIndex + 1 ) % HINT_COUNT;
        return hint;
    }
}
