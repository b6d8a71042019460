/*
 * Builds a MascotCapsule view transform from a lookAt setup of eye, center and up, followed by
 * rotations about the X, Y and Z axes and a translation by the offsets. Setters only store angles,
 * converted to the 4096-per-turn unit, and offsets; getTransform rebuilds the whole matrix on each
 * call into one reused AffineTrans. setDepth shifts the eye's z by the latest depth, mutating the
 * Vector3D passed to the constructor.
 */
package core;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

/* Class Camera:
 * Builds a view transform from a lookAt setup combined with rotations
 * around the three axes and an offset.
 */
public final class Camera {

    private Vector3D eye;
    private Vector3D center;
    private Vector3D up;
    private int offsetX;
    private int offsetY;
    private int offsetZ;
    private int[][] translationMatrix;
    private int angleX;
    private int angleY;
    private int angleZ;
    private int depth;
    private AffineTrans work; //work object
    private AffineTrans rot; //used for rotations
    private AffineTrans accum; //only accumulation
    public AffineTrans transform; //this is the transform returned to caller

    public Camera(final Vector3D eye, final Vector3D center, final Vector3D up) {
        translationMatrix = new int[3][4];
        offsetX = 0;
        offsetY = 0;
        offsetZ = 0;
        angleX = 0;
        angleY = 0;
        angleZ = 0;
        depth = 0;

        this.work = new AffineTrans();
        work.setIdentity();
        this.rot = new AffineTrans();
        this.rot.setIdentity();
        this.accum = new AffineTrans();
        this.accum.setIdentity();

        transform = new AffineTrans();
        transform.setIdentity();

        this.eye = eye;
        this.center = center;
        this.up = up;
    }

    public final void setAngleX(final int angle) {
        // Degrees become units of 4096 per full turn: 90 gives 1024, 450 wraps to 90, and -90
        // keeps its sign as -1024.
        this.angleX = (angle % 360) * 4096 / 360;
    }

    public final void setAngleY(final int angle) {
        this.angleY = (angle % 360) * 4096 / 360;
    }

    public final void setAngleZ(final int angle) {
        this.angleZ = (angle % 360) * 4096 / 360;
    }

    public final void setOffsetX(final int offset) {
        this.offsetX = offset;
    }

    public final void setOffsetY(final int offset) {
        this.offsetY = offset;
    }

    /**
     * Each mul(rot, accum) premultiplies, so points are rotated about X, then Y, then Z, then
     * translated (4096 is 1.0 in fixed point), and finally the lookAt view is applied.
     */
    public final AffineTrans getTransform() {
        this.transform.setIdentity();
        this.work.setIdentity();
        this.rot.setIdentity();
        this.accum.setIdentity();

        this.transform.lookAt(this.eye, this.center, this.up);
        this.rot.setIdentity();
        this.rot.setRotation(new Vector3D(4096, 0, 0), angleX);
        this.accum.mul(this.rot, this.accum);

        this.rot.setIdentity();
        this.rot.setRotation(new Vector3D(0, 4096, 0), angleY);
        this.accum.mul(this.rot, this.accum);

        this.rot.setIdentity();
        this.rot.setRotation(new Vector3D(0, 0, 4096), angleZ);
        this.accum.mul(this.rot, this.accum);

        this.translationMatrix[0][0] = 4096;
        this.translationMatrix[0][1] = 0;
        this.translationMatrix[0][2] = 0;
        this.translationMatrix[0][3] = this.offsetX;
        this.translationMatrix[1][0] = 0;
        this.translationMatrix[1][1] = 4096;
        this.translationMatrix[1][2] = 0;
        this.translationMatrix[1][3] = this.offsetY;
        this.translationMatrix[2][0] = 0;
        this.translationMatrix[2][1] = 0;
        this.translationMatrix[2][2] = 4096;
        this.translationMatrix[2][3] = this.offsetZ;
        this.work.set(this.translationMatrix);

        this.accum.mul(this.work, this.accum);

        this.transform.mul(this.transform, this.accum);

        // The same transform object is returned on every call, so a caller holding it sees the
        // next call's result.
        return transform;
    }

    // moves the eye along the z axis by the given depth
    public final void setDepth(final int depth) {
        // The old depth is subtracted before the new one is added, so z stays base plus depth:
        // base 500 with setDepth(100) gives 600, and a later setDepth(-50) gives 450.
        this.eye.setZ(this.eye.getZ() - this.depth);
        this.depth = depth;
        this.eye.setZ(this.eye.getZ() + this.depth);
    }
}
