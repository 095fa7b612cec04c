// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

/**
 * Camera math. Camera coordinates: x right, y down, z forward (a visible point has z &gt; 0);
 * image pixels: origin top-left.
 */
public final class Tool {
    private Tool() {
    }

    /** OpenGL projection (column-major) that maps camera coordinates onto the camera image. */
    public static Matrix44F getProjectionGL(CameraCalibration c, float near, float far) {
        float[] m = new float[16];
        m[0] = 2 * c.focalX / c.width;
        m[5] = -2 * c.focalY / c.height;
        m[8] = 2 * c.centerX / c.width - 1;
        m[9] = 1 - 2 * c.centerY / c.height;
        m[10] = (far + near) / (far - near);
        m[11] = 1;
        m[14] = -2 * far * near / (far - near);
        Matrix44F projection = new Matrix44F();
        projection.setData(m);
        return projection;
    }

    /** The 3x4 row-major pose as a 4x4 column-major OpenGL model-view matrix. */
    public static Matrix44F convertPose2GLMatrix(Matrix34F pose) {
        float[] p = pose.getData();
        float[] m = new float[16];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                m[col * 4 + row] = p[row * 4 + col];
            }
        }
        m[15] = 1;
        Matrix44F modelView = new Matrix44F();
        modelView.setData(m);
        return modelView;
    }

    /** Camera-image pixel coordinates of a point given in target coordinates. */
    public static Vec2F projectPoint(CameraCalibration c, Matrix34F pose, Vec3F point) {
        float[] p = pose.getData();
        float[] v = point.getData();
        float[] cam = new float[3];
        for (int row = 0; row < 3; row++) {
            cam[row] = p[row * 4] * v[0] + p[row * 4 + 1] * v[1] + p[row * 4 + 2] * v[2] + p[row * 4 + 3];
        }
        return new Vec2F(c.focalX * cam[0] / cam[2] + c.centerX, c.focalY * cam[1] / cam[2] + c.centerY);
    }
}
