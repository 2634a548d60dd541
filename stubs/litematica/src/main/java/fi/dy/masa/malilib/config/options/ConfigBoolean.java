// Stand-in for malilib's ConfigBoolean (malilib is not served by any registry).
package fi.dy.masa.malilib.config.options;

/** A named on/off option. */
public class ConfigBoolean {
    private final String name;
    private boolean value;

    public ConfigBoolean(String name, boolean defaultValue) {
        this.name = name;
        this.value = defaultValue;
    }

    public String getName() {
        return name;
    }

    public boolean getBooleanValue() {
        return value;
    }

    public void setBooleanValue(boolean value) {
        this.value = value;
    }
}
