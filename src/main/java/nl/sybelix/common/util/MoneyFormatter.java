/*
 * Formats an amount as euros with exactly two decimals and the Dutch locale's comma separator.
 */
package nl.sybelix.common.util;

import java.util.Locale;

public class MoneyFormatter {

    /**
     * Dutch notation, for example 3.333 gives "€3,33".
     */
    public static String getFormattedEuro(double amount) {
        return String.format(new Locale("nl", "NL"), "€%.2f", amount);
    }
}
