// Stand-in for malilib's LayerMode (malilib is not served by any registry).
package fi.dy.masa.malilib.util;

/** Which layers of a schematic are shown. */
public enum LayerMode {
    ALL,
    SINGLE_LAYER,
    LAYER_RANGE
}
