/*
 * Stand-in for the phone's Mascot Capsule 3D renderer, which is not rebuilt here: only the
 * members the game calls, so that it builds and runs in MicroEmulator. The bitmap is only
 * checked to exist.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {

    /**
     * forModel is ignored here. In Mascot Capsule it selects a model or a background texture.
     */
    public Texture(String name, boolean forModel) throws IOException {
        InputStream in = Texture.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException("Texture not found: " + name);
        in.close();
    }
}
