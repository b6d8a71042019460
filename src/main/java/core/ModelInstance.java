/*
 * Loads a MascotCapsule Figure with optional textures and an action table, then builds its world
 * pose and animation frame for rendering. Either constructor loads the resources and calls
 * resetState, which sets the defaults and attaches textures. Callers set the angles, offsets and
 * cell scale, call updatePose with a camera transform and the current time, then render, which
 * draws with the layout updatePose filled. Any load failure surfaces as a FeatureException.
 */
package core;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class ModelInstance {

    private int angleX;
    private int angleY;
    private int angleZ;
    private int offsetX;
    private int offsetY;
    private int offsetZ;
    private int cellX;
    private int cellY;
    private int cellZ;
    public int frame;
    private int frameCount;
    private int framesPerSecond;
    private int startFrame;
    private int endFrame;
    private int actionIndex;
    public boolean hasTextures;
    public boolean hasActions;
    /**
     * When true, the next updatePose keeps the current frame instead of deriving it from time,
     * then clears the flag.
     */
    public boolean frozen;
    AffineTrans worldTrans = null;
    AffineTrans tmpTrans = null;
    AffineTrans translateTrans = null;
    AffineTrans originTrans = null;
    /**
     * Reused 3x4 fixed-point matrix for the offset translation, refilled on each updatePose.
     */
    private int[][] translation = new int[3][4];
    Figure figure = null;
    public FigureLayout layout = null;
    ActionTable actions = null;
    Texture texture = null;
    Texture[] textures;

    /**
     * A load failure is thrown as a FeatureException.
     */
    public ModelInstance(final String figureName, final String textureName, final String actionTable, final int xSize)
            throws FeatureException {

        try {
            this.layout = new FigureLayout();
            this.figure = new Figure(figureName);
            // A null texture name skips texturing, so resetState attaches nothing to the figure.
            if (textureName == null) {
                this.hasTextures = false;
                this.texture = null;
            } else {
                this.texture = new Texture(textureName, true);
                this.hasTextures = true;
            }
            if (actionTable == null) {
                this.hasActions = false;
                this.actions = null;
            } else {
                this.actions = new ActionTable(actionTable);
                this.hasActions = true;
            }
            this.resetState();
        } catch (final Exception ex) {
            throw new FeatureException(ex.toString());
        }

    }

    /**
     * Loads every named texture into textures; resetState then hands the whole array to the figure
     * instead of a single texture.
     */
    public ModelInstance(final String figureName, final String[] textureNames, final String actionTable)
            throws FeatureException {

        try {
            this.layout = new FigureLayout();
            this.figure = new Figure(figureName);

            if (textureNames == null) {
                this.hasTextures = false;
                this.texture = null;
            } else {
                final int length = textureNames.length;
                this.textures = new Texture[length];
                for (int i = 0; i < length; ++i) {
                    this.textures[i] = new Texture(textureNames[i], true);
                }
                this.hasTextures = true;
            }
            if (actionTable == null) {
                this.hasActions = false;
                this.actions = null;
            } else {
                this.actions = new ActionTable(actionTable);
                this.hasActions = true;
            }
            this.resetState();
        } catch (final Exception ex) {
            throw new FeatureException(ex.toString());
        }
    }

    /**
     * Both constructors end here, after hasTextures and hasActions are known, because this method
     * relies on those flags and on whichever texture field was filled.
     */
    private final void resetState() {
        this.worldTrans = new AffineTrans();
        this.tmpTrans = new AffineTrans();
        this.translateTrans = new AffineTrans();
        this.originTrans = new AffineTrans();

        this.worldTrans.setIdentity();
        this.tmpTrans.setIdentity();
        this.translateTrans.setIdentity();
        this.originTrans.setIdentity();

        this.angleX = 0;
        this.angleY = 0;
        this.angleZ = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.offsetZ = 0;
        // Cell values scale by 40 in updatePose, so the default 100 gives a scale of 4000, just
        // under the 4096 that stands for 1.0.
        this.cellX = 100;
        this.cellY = 100;
        this.cellZ = 100;
        if (this.hasTextures) {
            if (this.textures != null) {
                this.figure.setTexture(this.textures);
            } else {
                this.figure.setTexture(this.texture);
            }
        }
        if (this.hasActions) {
            this.frame = 0;
            // Action frame counts are 16.16 fixed point, so 655360 becomes 10 frames; frames play
            // at 24 per second over the range 0..frameCount.
            this.frameCount = this.actions.getNumFrames(0) / 65536;
            this.framesPerSecond = 24;
            this.startFrame = 0;
            this.endFrame = this.frameCount;
            this.actionIndex = 0;
            this.actions.getNumActions();
        } else {
            this.frame = 0;
            this.frameCount = 0;
            this.framesPerSecond = 0;
            this.startFrame = 0;
            this.endFrame = 0;
            this.actionIndex = 0;
        }
    }

    public final void setCenter(final int centerX, final int centerY) {
        this.layout.setCenter(centerX, centerY);
    }

    public final void setCell(final int cellX, final int cellY, final int cellZ) {
        this.cellX = cellX;
        this.cellY = cellY;
        this.cellZ = cellZ;
    }

    public final void setPerspective(final int nearClip, final int farClip, final int viewAngle) {
        try {
            // The view angle uses the same 4096-per-turn conversion as the setters, and any
            // exception from the layout is ignored.
            this.layout.setPerspective(nearClip, farClip, (viewAngle % 360) * 4096 / 360);
        } catch (Exception e) {
        }
    }

    public final void setAngleX(final int angle) {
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

    public final void setOffsetZ(final int offset) {
        this.offsetZ = offset;
    }

    // builds the world transform and advances the animation frame
    public final void updatePose(final AffineTrans trans, final long currentTime) {
        this.worldTrans.setIdentity();
        this.translateTrans.setIdentity();
        this.originTrans.setIdentity();

        // The cell scale is applied first; then each mul(x, worldTrans) premultiplies, so the
        // order is scale, rotate X, Y, Z, translate by the offsets, and finally the caller's
        // transform.
        this.originTrans = new TransformFactory().createScale(this.cellX * 40, this.cellY * 40, this.cellZ * 40);
        this.worldTrans.mul(this.originTrans, this.worldTrans);

        this.tmpTrans.setIdentity();
        this.tmpTrans.setRotation(new Vector3D(4096, 0, 0), angleX);
        this.worldTrans.mul(this.tmpTrans, this.worldTrans);

        this.tmpTrans.setIdentity();
        this.tmpTrans.setRotation(new Vector3D(0, 4096, 0), angleY);
        this.worldTrans.mul(this.tmpTrans, this.worldTrans);

        this.tmpTrans.setIdentity();
        this.tmpTrans.setRotation(new Vector3D(0, 0, 4096), angleZ);
        this.worldTrans.mul(this.tmpTrans, this.worldTrans);

        this.translation[0][0] = 4096;
        this.translation[0][1] = 0;
        this.translation[0][2] = 0;
        this.translation[0][3] = this.offsetX;
        this.translation[1][0] = 0;
        this.translation[1][1] = 4096;
        this.translation[1][2] = 0;
        this.translation[1][3] = this.offsetY;
        this.translation[2][0] = 0;
        this.translation[2][1] = 0;
        this.translation[2][2] = 4096;
        this.translation[2][3] = this.offsetZ;
        this.translateTrans.set(this.translation);
        this.worldTrans.mul(this.translateTrans, this.worldTrans);

        this.worldTrans.mul(trans, this.worldTrans);
        this.layout.setAffineTrans(this.worldTrans);
        if (this.hasActions) {
            if (!frozen) {
                // 1000 / 24 is 41 ms per frame in integer division; at currentTime 1000 that gives
                // frame 24, which modulo a range of 10 frames is 4.
                this.frame = (int) (currentTime / (1000 / this.framesPerSecond))
                        % (this.endFrame - this.startFrame);
            }
            frozen = false;
            if (this.frame >= this.endFrame) {
                this.frame = this.startFrame;
            }
            // The frame goes back to 16.16 fixed point for setPosture, always on action 0 since
            // actionIndex stays 0 here.
            this.figure.setPosture(this.actions, this.actionIndex, this.frame * 65536);
        }
    }

    public final void render(final Graphics3D g3d, final int x, final int y, final Effect3D effect) {
        // Uses the layout last set by updatePose, so updatePose must run first for the current
        // pose to show.
        g3d.renderFigure(this.figure, x, y, this.layout, effect);
    }

    public final int getFrameCount() {
        return this.frameCount;
    }
}
