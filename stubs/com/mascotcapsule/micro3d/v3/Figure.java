/*
 * Stand-in for the phone's Mascot Capsule 3D renderer, which is not rebuilt here: only the
 * members the game calls, so that it builds and runs in MicroEmulator. The model file is only
 * checked to exist.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Figure {

    public Figure(String name) throws IOException {
        InputStream in = Figure.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException("Figure not found: " + name);
        in.close();
    }

    /**
     * The texture is not kept.
     */
    public void setTexture(Texture texture) {
    }

    public void setTexture(Texture[] textures) {
    }

    public void setPosture(ActionTable actions, int action, int frame) {
    }
}
