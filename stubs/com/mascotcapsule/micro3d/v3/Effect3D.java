/*
 * Stand-in for the phone's Mascot Capsule 3D renderer, which is not rebuilt here: only the
 * members the game calls, so that it builds and runs in MicroEmulator.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {

    public Effect3D(Light light, int shading, boolean semiTransparent, Texture sphereTexture) {
    }
}
