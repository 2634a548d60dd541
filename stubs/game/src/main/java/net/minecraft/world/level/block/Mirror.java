// Stand-in for Minecraft's Mirror (the game is not served by any registry).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/**
 * A reflection: LEFT_RIGHT flips the z axis (north and south swap), FRONT_BACK flips the x axis
 * (west and east swap).
 */
public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    public Direction mirror(Direction d) {
        return switch (this) {
            case NONE -> d;
            case LEFT_RIGHT -> d.getAxis() == Direction.Axis.Z ? d.getOpposite() : d;
            case FRONT_BACK -> d.getAxis() == Direction.Axis.X ? d.getOpposite() : d;
        };
    }

    /** The turn that maps the given facing to its mirror image. */
    public Rotation getRotation(Direction d) {
        return mirror(d) == d ? Rotation.NONE : Rotation.CLOCKWISE_180;
    }
}
