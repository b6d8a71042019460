/*
 * Stand-in for the phone's Mascot Capsule 3D renderer, which is not rebuilt here: only the
 * members the game calls, so that it builds and runs in MicroEmulator. Transforms are not computed.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {

    /**
     * The matrix stays unset here, while Mascot Capsule sets it to identity.
     */
    public void setIdentity() {
    }

    public void set(int[][] matrix) {
    }

    public void mul(AffineTrans left, AffineTrans right) {
    }

    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
    }

    public void setRotation(Vector3D axis, int angle) {
    }
}
