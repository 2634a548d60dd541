// Stand-in for Minecraft's Camera (the game is not served by any registry).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The eye the world is seen from: a position, yaw (0 faces +Z) and pitch (positive looks down). */
public final class Camera {
    private static final float FOV_DEGREES = 70f;
    private Vec3 position = new Vec3(0, 0, 0);
    private float yRot;
    private float xRot;
    private float aspect = 16f / 9f;

    /** Places the camera for the next frame. */
    public void setup(Vec3 position, float yRot, float xRot, float aspect) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
        this.aspect = aspect;
    }

    public Vec3 position() {
        return position;
    }

    /** The unit vector the camera looks along. */
    private Vector3f forwards() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vector3f((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch), (float) (Math.cos(yaw) * Math.cos(pitch)));
    }

    /**
     * Projection times view rotation: maps a position relative to the camera to clip space, with
     * depth 0 at the near plane and 1 at the far plane.
     */
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        Matrix4f view = new Matrix4f().lookAlong(forwards(), new Vector3f(0, 1, 0));
        return dest.setPerspective((float) Math.toRadians(FOV_DEGREES), aspect, 0.05f, 1000f, true).mul(view);
    }
}
