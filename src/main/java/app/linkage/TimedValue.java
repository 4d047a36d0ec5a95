package app.linkage;

/**
 * Utility class for storing values with expiration timestamps
 * Automatically tracks when the value was stored for time-based validation
 */
class TimedValue {
    private Object value;
    private long timestamp;

    TimedValue(Object value, Marker constructorMarker) {
        this(value);
    }

    private TimedValue(Object value) {
        this.value = value;
        // The age is measured from construction. Nothing here resets it.
        this.timestamp = System.currentTimeMillis();
    }

    public Object getValue() {
        return value;
    }

    /**
     * Checks if this value has expired
     * @param timeoutMs Maximum age in milliseconds before considering the value expired
     * @return true if the value is older than timeoutMs, false otherwise
     */
    public boolean hasExpired(long timeoutMs) {
        // The comparison is strict, so a value exactly timeoutMs old has not yet expired.
        return System.currentTimeMillis() - timestamp > timeoutMs;
    }
}
