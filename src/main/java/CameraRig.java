/**
 * Moves a camera focus point (cameraPos) and an orbiting eye (eyePos) that both live in shared
 * static state. update works in two ways. While playing, it steps through a keyframed path built
 * by setPath, interpolating position, yaw, pitch and distance between keys and holding at each key
 * for its pause time. Otherwise it follows WindScene: it eases yaw toward a mode-dependent target,
 * ramps pitch within a fixed range and pins the focus to WindScene.focusPos plus a drift offset.
 * updateEye must run after update each frame; it places the eye on a sphere of radius distance
 * around cameraPos and passes it to Scene3D. A path from setPath starts at the current pose and
 * ends at the default pose, so follow mode takes over smoothly once playing turns false.
 */
public final class CameraRig {
    public static float yaw = -1.4707963f;
    public static float pitch   = 0.85f;
    public static float distance = 900.0f;
    public static Vec3 cameraPos = new Vec3();
    public static Vec3 eyePos    = new Vec3();
    /**
     * Horizontal direction derived from yaw by updateDirection, for example yaw 0 gives (-1, 0);
     * updateEye offsets the eye along this same vector.
     */
    private static float dirX, dirZ;
    public static  float fov = 60.0f;
    /**
     * Parallel arrays indexed by key: segment i runs from key i to key i+1, and pathPause[i] is
     * the hold time after arriving at key i.
     */
    private static Vec3[]  pathKeys;
    private static float[] pathYaw;
    private static float[] pathPitch;
    private static float[] pathDist;
    private static float[] pathPause;
    /**
     * Fraction 0..1 along the current segment.
     */
    private static float segmentT;
    private static int   segmentIndex;
    /**
     * Seconds left to hold at the current key before interpolation resumes.
     */
    private static float pauseTimer;
    public static boolean playing;

    public static void resetDefaults() {
        yaw = -1.4707963f;
        pitch   = 0.85f;
        distance = 900.0f;
        fov = 60.0f;
    }

    private static void updateDirection() {
        dirX = -(float) Math.cos(yaw);
        dirZ = -(float) Math.sin(yaw);
    }


    public static void update(float dt, int mode) {
        try{
            // Caps the time step at 0.3 s so one long frame can't jump the path or overshoot the
            // follow easing.
            float step = Math.min(dt, 0.3f);
            if(playing){
                if(pauseTimer > 0.0f){
                    pauseTimer -= step;
                    return;
                }

                // Advances 0.3 of a segment per second, so each segment lasts about 3.3 s whatever
                // its length.
                segmentT += step * 0.3f;
                // On finishing a segment, move to the next one and load the pause of the key just
                // reached.
                if(segmentT >= 1.0f){
                    segmentT = 0.0f;
                    segmentIndex++;
                    pauseTimer = pathPause[segmentIndex];
                    // Reaching the last key stops playback; the next call runs follow mode from
                    // the final default pose.
                    if(segmentIndex >= pathKeys.length - 1){
                        playing = false;
                        return;
                    }
                }

                // Linear blend between the two keys of the segment; yaw keys were unwrapped in
                // setPath, so this lerp never turns the long way round.
                cameraPos.x = Terrain.lerp(pathKeys[segmentIndex].x, pathKeys[segmentIndex+1].x, segmentT);
                cameraPos.y = Terrain.lerp(pathKeys[segmentIndex].y, pathKeys[segmentIndex+1].y, segmentT);
                cameraPos.z = Terrain.lerp(pathKeys[segmentIndex].z, pathKeys[segmentIndex+1].z, segmentT);
                yaw = Terrain.lerp(pathYaw[segmentIndex], pathYaw[segmentIndex+1], segmentT);
                pitch = Terrain.lerp(pathPitch[segmentIndex], pathPitch[segmentIndex+1], segmentT);
                distance = Terrain.lerp(pathDist[segmentIndex], pathDist[segmentIndex+1], segmentT);
                updateDirection();
            } else {
                float targetYaw;
                if(mode == 1){
                    targetYaw = WindScene.heading + 1.5707964f;
                }else{
                    targetYaw = -1.4707963f;
                }
                // Wraps the difference into [-π, π] to take the shorter turn, for example target
                // 3.0 and yaw -3.0 give 6.0 - 2π ≈ -0.28.
                float delta = targetYaw - yaw;
                while(delta > Math.PI) delta = (float)(delta - 6.283185307179586);
                while(delta < -Math.PI) delta = (float)(delta + 6.283185307179586);
                // Limits the error to ±π/2, so yaw turns at most 0.6·π/2 ≈ 0.94 rad per second.
                float clamped = Math.min(delta, 1.5707964f);
                clamped = Math.max(clamped, -1.5707964f);
                yaw += 0.6f * step * clamped;

                // Modes other than 0 and 2 lower pitch at 2 per second; mode 0 ramps from -0.15 at
                // a toggle to +0.15 two seconds later.
                float pitchRate = -2.0f;
                switch(mode){
                    case 0:
                        float t = Math.min(WindScene.timeSinceToggle, 2.0f);
                        pitchRate = (t - 1.0f) * 0.15f;
                        break;
                    case 2:
                        pitchRate = 2.0f;
                        break;
                }
                pitch += pitchRate * step;
                pitch = Math.max(pitch, 0.8f);
                pitch = Math.min(pitch, 1.4f);
                // Blend is 1 at the lowest pitch and 0 at the highest; pitch 1.1 gives 0.5 and
                // scales the drift offset to 100 units.
                float blend = 1.0f - (pitch - 0.8f) / 0.6f;
                updateDirection();
                cameraPos.x = WindScene.focusPos.x + WindScene.drift.x * 200.0f * blend;
                cameraPos.z = WindScene.focusPos.z + WindScene.drift.z * 200.0f * blend;
                // Keeps the focus at least 400 units inside every world edge.
                if(cameraPos.x < 400) cameraPos.x = 400;
                if(cameraPos.z < 400) cameraPos.z = 400;
                if(cameraPos.x > Terrain.worldSize - 400) cameraPos.x = Terrain.worldSize - 400;
                if(cameraPos.z > Terrain.worldSize - 400) cameraPos.z = Terrain.worldSize - 400;
                cameraPos.y = Terrain.heightAt(cameraPos.x, cameraPos.z) * Terrain.heightScale;
            }
        }catch(Exception e){
            return;
        }
    }


    public static void updateEye() {
        // With pitch 0.85 and distance 900 this gives about 676 up and 594 across; the horizontal
        // offset equals horizDist·(dirX, dirZ), because cos(yaw+π) = -cos(yaw).
        float vertDist = distance * (float) Math.sin(pitch);
        float horizDist = distance * (float)Math.cos(pitch);
        eyePos.x = cameraPos.x + horizDist * (float)Math.cos(yaw + Math.PI);
        eyePos.y = cameraPos.y + vertDist;
        eyePos.z = cameraPos.z + horizDist * (float)Math.sin(yaw + Math.PI);
        // The eye may go up to 200 units beyond the world edges; clamping it can shorten the real
        // distance to the focus.
        if(eyePos.x < -200.0f) eyePos.x = -200.0f;
        if(eyePos.z < -200.0f) eyePos.z = -200.0f;
        if(eyePos.x > Terrain.worldSize + 200.0f) eyePos.x = Terrain.worldSize + 200.0f;
        if(eyePos.z > Terrain.worldSize + 200.0f) eyePos.z = Terrain.worldSize + 200.0f;

        Scene3D.setFieldOfView(fov);
        // Looks from the eye toward cameraPos, with world +Y as up.
        Scene3D.placeCamera(eyePos.x, eyePos.y, eyePos.z,
                cameraPos.x - eyePos.x,
                cameraPos.y - eyePos.y,
                cameraPos.z - eyePos.z,
                0.0f, 1.0f, 0.0f);
    }

    public static float getCameraX() {
        return cameraPos.x;
    }
    public static float getCameraZ() {
        return cameraPos.z;
    }
    public static float getDirX() {
        return dirX;
    }
    public static float getDirZ() {
        return dirZ;
    }


    /**
     * Each array must hold at least cpts.length entries; the caller's keys are placed between a
     * key for the current pose and a key for the default pose.
     */
    public static void setPath(Vec3[] cpts, float[] cyaw, float[] cpitch, float[] cdist, float[] cpause) {
        try{
            segmentIndex = 0;
            segmentT = 0.0f;
            playing = true;
            // The first caller pause holds the camera still before the first segment starts.
            pauseTimer = cpause[0];

            pathKeys = new Vec3[cpts.length + 2];
            pathYaw = new float[cyaw.length + 2];
            pathPitch = new float[cpitch.length + 2];
            pathDist = new float[cdist.length + 2];
            pathPause = new float[cpause.length + 2];
            // The end key at index length-1 is also built from cameraPos at call time, so the path
            // returns to where it started.
            pathKeys[0] = new Vec3(cameraPos);
            pathYaw[0] = yaw;
            pathPitch[0] = pitch;
            pathDist[0] = distance;
            pathPause[0] = 0.0f;

            for(int i=0; i < cpts.length; ++i){
                // The caller's Vec3 objects are stored by reference, not copied.
                pathKeys[i+1] = cpts[i];
                pathYaw[i+1] = cyaw[i];
                pathPitch[i+1] = cpitch[i];
                pathDist[i+1] = cdist[i];
                pathPause[i+1] = cpause[i];
            }
            pathKeys[pathKeys.length - 1] = new Vec3(cameraPos);
            pathYaw[pathKeys.length - 1] = -1.4707963f;
            pathPitch[pathKeys.length - 1] = 0.85f;
            pathDist[pathKeys.length - 1] = 900.0f;
            pathPause[pathKeys.length - 1] = 0.0f;
            // Shifts each following yaw by whole turns until it lies within π of the one before
            // it; for example keys 3.0 then -3.0 become 3.0 then about 3.28.
            for(int i=0; i < pathYaw.length - 1; ++i){
                while(pathYaw[i + 1] - pathYaw[i] > Math.PI){
                    pathYaw[i + 1] -= 6.2831855f;
                }
                while(pathYaw[i + 1] - pathYaw[i] < -Math.PI){
                    pathYaw[i + 1] += 6.2831855f;
                }
            }
        }catch(Exception e){
            return;
        }
    }

    public static boolean isFinished() {
        return !playing;
    }
}
