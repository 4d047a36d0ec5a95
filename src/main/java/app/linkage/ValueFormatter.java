package app.linkage;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Formats a slider's value with a decimal pattern; its mode is the pattern's number of decimals. */
public class ValueFormatter {
    private final DecimalFormat format;

    public ValueFormatter(String pattern) {
        format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
    }

    public String format(Number value) {
        return format.format(value);
    }

    public int getMode() {
        return format.getMaximumFractionDigits();
    }
}
