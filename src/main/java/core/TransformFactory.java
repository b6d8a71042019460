/*
 * Builds MascotCapsule AffineTrans objects that scale each axis on its own, with no rotation or
 * translation; createTransform only forwards to createScale.
 */
package core;

import com.mascotcapsule.micro3d.v3.AffineTrans;

/**
 * Builds scale transforms in 4096-based fixed point, where 4096 stands for 1.0.
 */
public final class TransformFactory {

    public final AffineTrans createTransform(final int scaleX, final int scaleY, final int scaleZ) {
        return createScale(scaleX, scaleY, scaleZ);
    }

    public final AffineTrans createScale(final int scaleX, final int scaleY, final int scaleZ) {
        final AffineTrans scale = new AffineTrans();
        // Three rows of four: the diagonal holds the X, Y and Z scales, and the fourth column (the
        // translation) stays 0, so 8192 on one axis doubles the size along it.
        scale.set(new int[][] {{scaleX, 0, 0, 0}, {0, scaleY, 0, 0}, {0, 0, scaleZ, 0}});
        return scale;
    }
}
