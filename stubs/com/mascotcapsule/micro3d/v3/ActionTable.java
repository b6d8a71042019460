/*
 * Stand-in for the phone's Mascot Capsule 3D renderer, which is not rebuilt here: only the
 * members the game calls, so that it builds and runs in MicroEmulator. The action file is only
 * checked to exist; every action has the same fixed length.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class ActionTable {
    private static final int FRAMES = 12;

    public ActionTable(String name) throws IOException {
        InputStream in = ActionTable.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException("ActionTable not found: " + name);
        in.close();
    }

    /** Frame count in 16.16 fixed point. */
    public int getNumFrames(int action) {
        // 12 << 16 is 786432, which is 12.0 frames for every action.
        return FRAMES << 16;
    }

    public int getNumActions() {
        // Always 1, whatever the file holds. Mascot Capsule counts the actions in the file.
        return 1;
    }
}
