package com.prinetor.proexp.proexpsdk;

import android.opengl.Matrix;

import com.vuforia.Matrix44F;
import com.vuforia.Renderer;
import com.vuforia.Vec2F;
import com.vuforia.Vec3F;
import com.vuforia.VideoBackgroundConfig;

/**
 * Matrix helpers for hit-testing a screen tap against a target's plane.
 */
public class SampleMath {

    /**
     * Only static helpers; never instantiated.
     */
    private SampleMath() {
    }

    /** The inverse of m, or a matrix of zeros when m cannot be inverted. */
    public static Matrix44F Matrix44FInverse(Matrix44F m) {
        float[] inverse = new float[16];
        // The boolean from invertM is not checked: when m is singular the new array stays
        // unwritten, which gives the all-zero result.
        Matrix.invertM(inverse, 0, m.getData(), 0);
        Matrix44F result = new Matrix44F();
        result.setData(inverse);
        return result;
    }

    /**
     * Where the line of sight through a screen point meets a plane given in target coordinates. The
     * screen point is in pixels; the camera image is the video background, centred on the screen.
     * The result is in target coordinates (NaN or infinite when the line runs along the plane).
     */
    public static Vec3F getPointToPlaneIntersection(Matrix44F inverseProjMatrix, Matrix44F modelViewMatrix,
                                                    float screenWidth, float screenHeight, Vec2F point,
                                                    Vec3F planeCenter, Vec3F planeNormal) {
        VideoBackgroundConfig config = Renderer.getInstance().getVideoBackgroundConfig();
        int[] size = config.getSize().getData();
        int[] position = config.getPosition().getData();
        // A size of 0 means the video background is not configured yet; the screen size is used
        // instead, which also avoids dividing by zero.
        float halfWidth = size[0] > 0 ? size[0] / 2f : screenWidth / 2;
        float halfHeight = size[1] > 0 ? size[1] / 2f : screenHeight / 2;

        // Clip coordinates of the point within the video background (y up).
        float[] p = point.getData();
        // Example: screen 1080 wide, background 1440 wide at position 0, tap at x=900: (900 - 540
        // - 0) / 720 = 0.5.
        float x = (p[0] - screenWidth / 2 - position[0]) / halfWidth;
        // Screen y grows downwards and clip y upwards, hence the reversed subtraction.
        float y = (screenHeight / 2 - p[1] + position[1]) / halfHeight;

        // The points on the near and far planes, back in camera and then in target coordinates.
        float[] inverseModelView = new float[16];
        Matrix.invertM(inverseModelView, 0, modelViewMatrix.getData(), 0);
        // z = -1 and z = 1 are the near and far clip planes; the line between them is the line of
        // sight.
        float[] near = unproject(inverseProjMatrix.getData(), inverseModelView, x, y, -1);
        float[] far = unproject(inverseProjMatrix.getData(), inverseModelView, x, y, 1);

        float[] center = planeCenter.getData();
        float[] normal = planeNormal.getData();
        float[] direction = {far[0] - near[0], far[1] - near[1], far[2] - near[2]};
        // t is 0 at the near point and 1 at the far point; the intersection may lie outside that
        // range.
        float t = dot(new float[]{center[0] - near[0], center[1] - near[1], center[2] - near[2]}, normal)
                / dot(direction, normal);
        return new Vec3F(near[0] + t * direction[0], near[1] + t * direction[1], near[2] + t * direction[2]);
    }

    private static float[] unproject(float[] inverseProjection, float[] inverseModelView, float x, float y, float z) {
        float[] camera = new float[4];
        Matrix.multiplyMV(camera, 0, inverseProjection, 0, new float[]{x, y, z, 1}, 0);
        for (int i = 0; i < 4; i++) {
            // w is divided last, so the others use its original value; it ends as 1, so the
            // inverse model-view applies its translation.
            camera[i] /= camera[3];
        }
        float[] target = new float[4];
        Matrix.multiplyMV(target, 0, inverseModelView, 0, camera, 0);
        return target;
    }

    private static float dot(float[] a, float[] b) {
        // Only x, y and z; a fourth component is ignored.
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
