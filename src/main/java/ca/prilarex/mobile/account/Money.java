package ca.prilarex.mobile.account;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Money is the single place monetary amounts are rendered for the account
 * section: en-US grouping, a fixed two decimal places, and a dollar sign.
 *
 * <p>The {@link DecimalFormat} is not thread-safe, so a per-thread instance is
 * held in a {@link ThreadLocal}.
 */
public final class Money {

    /** Unsigned two-decimal amount with grouping separators, e.g. "1,234.50". */
    private static final ThreadLocal<DecimalFormat> FORMAT = new ThreadLocal<DecimalFormat>() {
        // Runs once per thread, on that thread's first FORMAT.get(), so each thread builds and
        // keeps its own formatter.
        @Override
        protected DecimalFormat initialValue() {
            // US locale forces the period decimal separator regardless of the device locale.
            return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        }
    };

    /**
     * Static helpers only; there is nothing to instantiate.
     */
    private Money() {
    }

    /**
     * Render {@code amount} as a dollar string with two decimal places and
     * thousands grouping. Non-finite values collapse to $0.00 rather than
     * surfacing "Infinity" to the user.
     */
    public static String format(double amount) {
        // Checked before anything else, so NaN and both infinities take the zero path and print as
        // "$0.00".
        if (Double.isNaN(amount) || Double.isInfinite(amount)) {
            amount = 0d;
        }
        // The formatter only ever sees the magnitude. The sign is added by hand in front of the
        // dollar sign, so -1234.5 renders as "-$1,234.50".
        String magnitude = FORMAT.get().format(Math.abs(amount));
        // A negative zero fails the < 0d test, so it renders as "$0.00" with no minus.
        return (amount < 0d ? "-$" : "$") + magnitude;
    }

    /**
     * Render {@code amount} with {@link #format(double)} when there is a genuine
     * amount to show, but yield an empty string for zero or non-finite values.
     */
    public static String formatOrEmpty(double amount) {
        // A negative zero also compares equal to 0d, so it yields "" as well.
        if (amount == 0d || Double.isNaN(amount) || Double.isInfinite(amount)) {
            return "";
        }
        return format(amount);
    }
}
