/*
 * Stand-in for the phone's Mascot Capsule 3D renderer, which is not rebuilt here: only the
 * members the game calls, so that it builds and runs in MicroEmulator.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {

    public void setCenter(int centerX, int centerY) {
    }

    public void setPerspective(int near, int far, int angle) {
    }

    public void setAffineTrans(AffineTrans trans) {
    }

    public void setScale(int scaleX, int scaleY) {
    }
}
