/*
 * Static helpers for an OpenGL ES 2.0 renderer. They compile shaders and link them into a program,
 * drain the GL and EGL error queues, build an orthographic projection matrix and a full-screen
 * textured quad, and map a screen rectangle into camera-frame pixels. createProgramFromShaderSrc
 * builds on initShader and checkGLError, and the other helpers stand alone.
 */
package com.prinetor.proexp.proexpsdk;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SampleUtils
{
    private static final String LOGTAG = "ProExpInstance";


    /**
     * Creates and compiles one shader of the given type and returns its handle, or 0 if creation
     * or compilation failed. A shader that fails to compile is reported with its info log and then
     * deleted, so callers get either a usable handle or 0.
     */
    static int
    initShader(int shaderType, String source)
    {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0)
        {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);

            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0)
            {
                ProExpApp.error("Could NOT compile shader " + shaderType + " : "
                        + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }

        return shader;
    }


    /**
     * Compiles both sources and links them, returning the program handle. It returns 0 when either
     * shader fails, the program can't be created or the link fails, and a failed link is logged
     * and its program deleted.
     */
    public static int 
    createProgramFromShaderSrc(String vertexShaderSrc,
        String fragmentShaderSrc)
    {
        int vertShader = initShader(GLES20.GL_VERTEX_SHADER, vertexShaderSrc);
        int fragShader = initShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSrc);
        // If only one shader compiles, that shader is deleted here.
        if (vertShader == 0 || fragShader == 0)
        {
            if (vertShader != 0) GLES20.glDeleteShader(vertShader);
            if (fragShader != 0) GLES20.glDeleteShader(fragShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program != 0)
        {
            GLES20.glAttachShader(program, vertShader);
            SampleUtils.checkGLError("glAttchShader(vert)");
            GLES20.glAttachShader(program, fragShader);
            SampleUtils.checkGLError("glAttchShader(frag)");
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] == 0)
            {
                Log.e(LOGTAG, "Could NOT link program : "
                    + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        
        return program;
    }


    /**
     * glGetError returns one flag per call, so this loops until GL_NO_ERROR and logs every pending
     * error in hex, e.g. 0x502 for an invalid operation.
     */
    public static void
    checkGLError(String op)
    {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
            ProExpApp.error("GLERROR - After operation " + op + " got glError " +
                "0x" + Integer.toHexString(error));
    }
    
    
    /**
     * Maps a point (screenX, screenY) and a size (dx, dy) on a screenDX by screenDY screen into
     * camera-frame pixels, treating the frame as scaled to cover the screen with the overflow
     * centred. Each result goes into element 0 of its array, is skipped when the array is null or
     * empty, and is truncated toward zero.
     */
    public static void 
    screenCoordToCameraCoord(int screenX, int screenY, int dx, int dy,
            int screenDX, int screenDY, int cameraFrameX, int cameraFrameY,
            int[] cameraX, int[] cameraY, int[] cameraDX, int[] cameraDY)
    {
        float videoWidth_float;
        float videoHeight_float;
        float cam_marTotHeight_float;
        float cam_marTotWidth_float;
        float cam_marTotX_float;
        float cam_marTotY_float;
        
        videoWidth_float = (float)cameraFrameX;
        videoHeight_float = (float)cameraFrameY;
        
        boolean isPortraitMode = screenDX < screenDY;
        // Portrait means width < height. On a 1080x1920 screen the point (100, 200) becomes (200,
        // 980), the size is swapped, and the screen is treated as 1920x1080 from here on.
        if (isPortraitMode)
        {
            // Rotate the screen rectangle into landscape coordinates
            int x = screenY;
            int y = screenDX - screenX;
            int tmpD = dx;
            dx = dy;
            dy = tmpD;
            screenX = x;
            screenY = y;
            
            int tmp = screenDX;
            screenDX = screenDY;
            screenDY = tmp;
        }
        
        {
            // In landscape, a 640x480 frame on a 1920x1080 screen gives ratio 0.75, which is not
            // below 0.5625, so the frame is scaled to 1920x1440 with 180 px of overflow top and
            // bottom. Screen point (960, 0) then maps to camera (320, 60).
            float ratio = videoHeight_float / videoWidth_float;
            if (ratio < (float) screenDY / (float) screenDX)
            {
                // The image will have black margins on X axis
                cam_marTotWidth_float = (float) screenDY / ratio;
                cam_marTotHeight_float = (float) screenDY;
                cam_marTotX_float = (cam_marTotWidth_float - (float) screenDX) / 2;
                cam_marTotY_float = 0;
            } else
            {
                // The image will have black margins on Y axis
                cam_marTotHeight_float = ratio * (float) screenDX;
                cam_marTotWidth_float = (float) screenDX;
                cam_marTotX_float = 0;
                cam_marTotY_float = (cam_marTotHeight_float - (float) screenDY) / 2;
            }

            if (cameraX != null && cameraX.length > 0)
                cameraX[0] = (int) ((((float) screenX + cam_marTotX_float) / cam_marTotWidth_float) * videoWidth_float);
            if (cameraY != null && cameraY.length > 0)
                cameraY[0] = (int) ((((float) screenY + cam_marTotY_float) / cam_marTotHeight_float) * videoHeight_float);
            if (cameraDX != null && cameraDX.length > 0)
                cameraDX[0] = (int) ((float) dx / cam_marTotWidth_float * videoWidth_float);
            if (cameraDY != null && cameraDY.length > 0)
                cameraDY[0] = (int) ((float) dy / cam_marTotHeight_float * videoHeight_float);
        }
    }
    
    
    /// Defines a projection matrix in terms of six clip planes
    /// dimension of the viewing volume clipping plane
    public static float[] getOrthoMatrix(float nLeft, float nRight, float nBottom,
        float nTop, float nNear, float nFar)
    {
		// The matrix is column-major, so index 3*4+n is the fourth column holding the translation.
		// For example, left 0 and right 2 give 1 at [0] and -1 at [12], mapping x 0..2 onto -1..1.
		float[] nProjMatrix = new float[16];
		
        int i;
        for (i = 0; i < 16; i++)
        	nProjMatrix[i] = 0.0f;
        	
        nProjMatrix[0*4+0] = 2.0f / (nRight - nLeft);
        nProjMatrix[1*4+1] = 2.0f / (nTop - nBottom);
        nProjMatrix[2*4+2] = 2.0f / (nNear - nFar);
        nProjMatrix[3*4+0] = -(nRight + nLeft) / (nRight - nLeft);
        nProjMatrix[3*4+1] = -(nTop + nBottom) / (nTop - nBottom);
        // Equal left/right, top/bottom or near/far values divide by zero.
        nProjMatrix[3*4+2] = -(nFar + nNear) / (nFar - nNear);
        nProjMatrix[3*4+3] = 1.0f;
		
		return nProjMatrix;
    }
    

    /// Checks for an EGL error, throws an exception if one is found
    public static void checkEglError(String op)
    {
        int error;

        // The first result other than EGL_SUCCESS is logged in hex and ends the call with a
        // RuntimeException.
        while ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS)
        {
            Log.e(LOGTAG, op + ": eglGetError: 0x" + Integer.toHexString(error));
            throw new RuntimeException("eglGetError encountered (see log)");
        }
    }
    
    
    /**
     * Four vertices of five floats each (x, y, z, then u, v), 20 bytes per vertex. The order
     * top-left, bottom-left, top-right, bottom-right forms two triangles when drawn as a triangle
     * strip.
     */
    public static FloatBuffer createSquareVtx() {
    	// Vertex, tex-coord
    	// FloatBuffer for vertex-array
        final float[] quadVertices = new float[]{
        	-1.0f,  1.0f,   0.0f,   0.0f, 1.0f,      
        	-1.0f, -1.0f,   0.0f,   0.0f, 0.0f,       
        	 1.0f,  1.0f,   0.0f,   1.0f, 1.0f,       
        	 1.0f, -1.0f,   0.0f,   1.0f, 0.0f};
        
        // A direct buffer in native byte order lets GL read the floats in place; 20 floats at 4
        // bytes each take 80 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(quadVertices.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer quadVerticesBuffer = bb.asFloatBuffer();
		quadVerticesBuffer.put(quadVertices);
		// put leaves the position at the end, so resetting it to 0 makes later reads start at the
		// first vertex.
		quadVerticesBuffer.position(0);
		
		return quadVerticesBuffer;
    }
    
}
