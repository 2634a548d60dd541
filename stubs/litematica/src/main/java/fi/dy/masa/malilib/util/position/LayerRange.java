// Stand-in for malilib's LayerRange (malilib is not served by any registry).
package fi.dy.masa.malilib.util.position;

import fi.dy.masa.malilib.util.LayerMode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** The layers of the schematic world that are rendered: all, one, or a range along one axis. */
public class LayerRange {
    private LayerMode mode = LayerMode.ALL;
    private Direction.Axis axis = Direction.Axis.Y;
    private int layerSingle;
    private int layerRangeMin;
    private int layerRangeMax;

    public LayerMode getLayerMode() {
        return mode;
    }

    public void setLayerMode(LayerMode mode) {
        this.mode = mode;
    }

    public Direction.Axis getAxis() {
        return axis;
    }

    public void setAxis(Direction.Axis axis) {
        this.axis = axis;
    }

    public int getLayerSingle() {
        return layerSingle;
    }

    public void setLayerSingle(int layer) {
        this.layerSingle = layer;
    }

    public int getLayerRangeMax() {
        return layerRangeMax;
    }

    /** The minimum is kept at or below the maximum. */
    public void setLayerRangeMin(int layer) {
        this.layerRangeMin = Math.min(layer, layerRangeMax);
    }

    /** The maximum is kept at or above the minimum. */
    public void setLayerRangeMax(int layer) {
        this.layerRangeMax = Math.max(layer, layerRangeMin);
    }

    public boolean isPositionWithinRange(BlockPos pos) {
        int value = switch (axis) {
            case X -> pos.getX();
            case Y -> pos.getY();
            case Z -> pos.getZ();
        };
        return switch (mode) {
            case ALL -> true;
            case SINGLE_LAYER -> value == layerSingle;
            case LAYER_RANGE -> value >= layerRangeMin && value <= layerRangeMax;
        };
    }

    /** A short label such as "All", "y = 64" or "y = 60 - 70". */
    public String getCurrentLayerString() {
        return switch (mode) {
            case ALL -> "All";
            case SINGLE_LAYER -> axis.getName() + " = " + layerSingle;
            case LAYER_RANGE -> axis.getName() + " = " + layerRangeMin + " - " + layerRangeMax;
        };
    }
}
