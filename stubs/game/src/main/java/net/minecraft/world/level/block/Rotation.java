// Stand-in for Minecraft's Rotation (the game is not served by any registry).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A turn about the vertical axis, seen from above; clockwise turns north to east. */
public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        return switch (this) {
            case NONE -> d;
            case CLOCKWISE_90 -> d.getClockWise();
            case CLOCKWISE_180 -> d.getOpposite();
            case COUNTERCLOCKWISE_90 -> d.getCounterClockWise();
        };
    }

    /** Turns a horizontal axis; X and Z swap on quarter turns. */
    public Direction.Axis rotate(Direction.Axis axis) {
        if (axis == Direction.Axis.Y || this == NONE || this == CLOCKWISE_180) return axis;
        return axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
    }
}
