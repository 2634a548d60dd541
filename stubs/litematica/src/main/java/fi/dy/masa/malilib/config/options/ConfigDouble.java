// Stand-in for malilib's ConfigDouble (malilib is not served by any registry).
package fi.dy.masa.malilib.config.options;

/** A named number option kept within its bounds. */
public class ConfigDouble {
    private final String name;
    private final double min;
    private final double max;
    private double value;

    public ConfigDouble(String name, double defaultValue, double min, double max) {
        this.name = name;
        this.min = min;
        this.max = max;
        this.value = defaultValue;
    }

    public String getName() {
        return name;
    }

    public double getDoubleValue() {
        return value;
    }

    /** Values outside the bounds are clamped; NaN is ignored. */
    public void setDoubleValue(double value) {
        if (!Double.isNaN(value)) {
            this.value = Math.clamp(value, min, max);
        }
    }
}
