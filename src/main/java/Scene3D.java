/*
 * Wraps M3G immediate-mode rendering. It caches meshes loaded from M3G resource files as
 * SceneNodes keyed by id, holds one Camera whose perspective is sized to a clipped band of the
 * screen, and builds the camera transform from an eye, a direction and an up vector. init must run
 * first. Each frame, beginFrame or beginFrameKeepClear binds the Graphics target and clips it to
 * the band, drawing follows, and endFrame releases the target and restores the full clip.
 * projectPoint maps world points to screen pixels using the transform from the last placeCamera
 * call.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class Scene3D {

    private static Graphics3D graphics3D;
    private static Hashtable meshCache;
    private static Background background;
    private static int clearColor = 0xff0000;
    public static Camera camera;
    private static Transform cameraTransform;
    private static Transform inverseTransform;
    private static float[] matrixBuffer;
    private static float fieldOfView;
    private static float aspect;
    /**
     * viewportY is the top of the 3D band and clipHeight its height; for example height 320, clipY
     * 20 and clipH 40 give 260.
     */
    private static int viewportY;
    private static int viewportWidth;
    private static int viewportHeight;
    private static int clipHeight;

    private Scene3D() {
    }


    public static final void init(int clipY, int clipH, int width, int height) {
        meshCache = new Hashtable();
        graphics3D = Graphics3D.getInstance();
        background = new Background();
        // Frames clear only depth, so whatever color is already on the canvas stays under the 3D
        // scene.
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);
        configureViewport(clipY, clipH, width, height);
    }


    public static void setClearColor(int c) {
        clearColor = c;
    }

    public static int getClearColor() {
        return clearColor;
    }


    /**
     * Returns the first World in resource "/id", or null if loading fails; code records how far
     * loading got, for the error message.
     */
    private static World loadWorld(int resourceId) {
        World world = null;
        int code = 0;
        try{
            Object3D[] objects = null;
            code = 10;
            objects = Loader.load("/"+resourceId);
            code = 20;
            for(int i=0; i < objects.length; i++){
                if(objects[i] instanceof World){
                    world = (World)objects[i];
                    break;
                }
            }
            code = 30;
            if(world == null){
                System.out.println("Couldnt find the world object");
            }
        }catch(Exception e){
            e.printStackTrace();
            System.err.println("Exception in Scene3D.loadWorld: "+e+", e = "+code);
        }
        return world;
    }


    public static final Graphics3D getGraphics3D() {
        return graphics3D;
    }

    /**
     * Clears depth, drops last frame's lights and resets the per-frame draw counter.
     */
    public static final void beginFrame(Object canvas) {
        setClipRegion(canvas);
        graphics3D.bindTarget(canvas, true, 0);
        graphics3D.clear(background);
        graphics3D.resetLights();
        SceneNode.drawCount = 0;
    }
    /**
     * Same as beginFrame but without the clear.
     */
    public static final void beginFrameKeepClear(Object canvas) {
        setClipRegion(canvas);
        graphics3D.bindTarget(canvas, true, 0);
        graphics3D.resetLights();
        SceneNode.drawCount = 0;
    }

    /**
     * The canvas must be a Graphics object.
     */
    public static final void endFrame(Object canvas) {
        graphics3D.releaseTarget();
        ((Graphics) canvas).setClip(0, 0, viewportWidth, viewportHeight);
    }


    /**
     * Loads the world once and caches every id it finds as a Mesh and hasn't cached yet; other ids
     * are skipped.
     */
    public static final void preloadMeshes(int[] meshIds, int worldId) {
        World world;
        if((world = loadWorld(worldId)) == null) return;
        for(int i=0; i < meshIds.length; i++){
            if(meshCache.get(new Integer(meshIds[i])) == null){
                Object3D obj;
                if((obj = world.find(meshIds[i])) != null){
                    if(obj instanceof Mesh){
                        SceneNode node = new SceneNode((Mesh)obj);
                        node.applyMaterials();
                        meshCache.put(new Integer(meshIds[i]), node);
                    }
                }
            }
        }
    }
    /**
     * A cache miss returns null unless loadIfMissing is set, in which case the world file is
     * loaded again for each miss; Critter passes false, so its meshes must be preloaded.
     */
    public static final SceneNode findMesh(int meshId, int worldId, boolean loadIfMissing) {
        SceneNode node = (SceneNode)meshCache.get(new Integer(meshId));
        if(node == null && loadIfMissing){
            int code = 0;
            try{
                World world = loadWorld(worldId);
                code = 10;
                if(world == null){
                    System.err.println("No world");
                    return null;
                }
                Object3D obj = world.find(meshId);
                code = 20;
                if(obj == null || !(obj instanceof Mesh)){
                    System.err.println("Scene3D.findMesh: no mesh "+meshId+" ###############");
                    return null;
                }
                code = 30;
                node = new SceneNode((Mesh)obj);
                node.applyMaterials();
                code = 40;
                meshCache.put(new Integer(meshId), node);
                code = 50;
            }catch(Exception e){
                System.out.println("Error in findMesh(): "+e+", e = "+code);
            }
        }
        return node;
    }

    private static final void configureViewport(int clipY, int clipH, int width, int height) {
        viewportY = clipY;
        viewportWidth = width;
        viewportHeight = height;
        clipHeight = height - clipY - clipH;
        // setFieldOfView reads aspect, so aspect is set before it is called.
        aspect = (float)viewportWidth / (float)clipHeight;
        camera = new Camera();
        setFieldOfView(45);
        cameraTransform = new Transform();
        inverseTransform = new Transform();
        matrixBuffer = new float[16];
    }


    /**
     * Keeps the existing camera and transforms, and resets the field of view to 45.
     */
    public static final void reconfigure(int clipY, int clipH, int width, int height) {
        viewportY = clipY;
        viewportWidth = width;
        viewportHeight = height;
        clipHeight = height - clipY - clipH;
        aspect = (float)viewportWidth / (float)clipHeight;
        setFieldOfView(45);
    }

    private static void setClipRegion(Object canvas) {
        ((Graphics) canvas).setClip(0, viewportY, viewportWidth, clipHeight);
    }


    /**
     * position holds {x, y, z, w} with w normally 1. It goes to camera space and then through the
     * projection, and is overwritten in place. The x and y divided by w are mapped to pixels with
     * y flipped, so NDC (0, 0) lands at the band's center.
     */
    public static final void projectPoint(float[] position) {
        inverseTransform.set(cameraTransform);
        inverseTransform.invert();
        inverseTransform.transform(position);
        camera.getProjection(inverseTransform);
        inverseTransform.transform(position);
        position[0] = 0.5f * (float)viewportWidth * position[0] / position[3] + (float)(viewportWidth >> 1);
        position[1] = -0.5f * (float)clipHeight * position[1] / position[3] + (float)(clipHeight >> 1) + (float)viewportY;
    }


    public static final void setFieldOfView(float fov) {
        fieldOfView = fov;
        // Near plane 1, far plane 5000.
        camera.setPerspective(fieldOfView, aspect, 1.0f, 5000.0f);
    }


    public static final Transform getCameraTransform() {
        return cameraTransform;
    }


    public static final void placeCamera(float eyeX, float eyeY, float eyeZ,
                                         float dirX, float dirY, float dirZ,
                                         float upX, float upY, float upZ) {

        // Near-zero components are zeroed; the direction must still be nonzero and not parallel to
        // up, or the normalization divides by zero.
        float epsilon = 0.0001f;
        if(dirX < epsilon && dirX > -epsilon) dirX = 0;
        if(dirY < epsilon && dirY > -epsilon) dirY = 0;
        if(dirZ < epsilon && dirZ > -epsilon) dirZ = 0;

        float len = 1.0f / (float) Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        float forwardX = dirX * len;
        float forwardY = dirY * len;
        float forwardZ = dirZ * len;

        // right = forward × up (normalized)
        float rightX = forwardY * upZ - forwardZ * upY;
        float rightY = forwardZ * upX - forwardX * upZ;
        float rightZ = forwardX * upY - forwardY * upX;
        len = 1.0f / (float) Math.sqrt(rightX * rightX + rightY * rightY + rightZ * rightZ);
        rightX *= len;
        rightY *= len;
        rightZ *= len;

        // up = right × forward (orthogonalized)
        upX = rightY * forwardZ - rightZ * forwardY;
        upY = rightZ * forwardX - rightX * forwardZ;
        upZ = rightX * forwardY - rightY * forwardX;

        // Build camera-to-world transform
        matrixBuffer[0] = rightX;
        matrixBuffer[1] = upX;
        matrixBuffer[2] = -forwardX;
        matrixBuffer[3] = eyeX;

        matrixBuffer[4] = rightY;
        matrixBuffer[5] = upY;
        matrixBuffer[6] = -forwardY;
        matrixBuffer[7] = eyeY;

        matrixBuffer[8] = rightZ;
        matrixBuffer[9] = upZ;
        matrixBuffer[10] = -forwardZ;
        matrixBuffer[11] = eyeZ;

        matrixBuffer[12] = 0.0f;
        matrixBuffer[13] = 0.0f;
        matrixBuffer[14] = 0.0f;
        matrixBuffer[15] = 1.0f;

        cameraTransform.set(matrixBuffer);
        Scene3D.getGraphics3D().setCamera(camera, cameraTransform);
    }

}
