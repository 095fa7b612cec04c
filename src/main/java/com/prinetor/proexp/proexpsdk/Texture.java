package com.prinetor.proexp.proexpsdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class Texture {
    /* The maximum texture width for textures (in px). */
    public final static int MAX_TEXTURE_WIDTH = 256;

    /* The maximum texture height for textures (in px). */
    public final static float MAX_TEXTURE_HEIGHT = 256;

    /* Texture class members. */
    public int mTextureID[];
    public int mWidth;
    public int mHeight;
    public int mChannels;

    public ByteBuffer mData;
    public boolean mSuccess;

    /* Constructor. */
    public Texture() {
        mTextureID = new int[1];
        mSuccess = false;
    }

    /**
     * Static method: Create a texture object from a file in the app's private storage.
     *
     * @param filename Name of the file in the app's private storage.
     */
    public static Texture loadTextureFromPath(Context context, String filename) {
        FileInputStream inputStream = null;
        try {
            inputStream = context.openFileInput(filename);
        } catch (IOException e) {
            ProExpApp.error(e);
            return null;
        }

        // A file that does not decode gives null, as a missing one does.
        BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
        Bitmap bitmap = BitmapFactory.decodeStream(bufferedStream);
        close(bufferedStream);
        if (bitmap == null) return null;

        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return loadTextureFromIntBuffer(pixels, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Static method: Create a texture object from a supplied resource ID.
     *
     * @param resourceID Resource ID of the texture.
     */
    public static Texture loadTextureFromResource(Context context, int resourceID) {
        // Unlike the other loaders, any failure here, including a failed decode, is logged and
        // gives null.
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceID);

            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return loadTextureFromIntBuffer(pixels, bitmap.getWidth(), bitmap.getHeight());
        } catch (Exception e) {
            ProExpApp.error(e);
            return null;
        }
    }

    /**
     * Static method: Create a texture object from an APK asset.
     *
     * @param fileName Name of the texture file.
     * @param assets   An AssetManager instance.
     */
    public static Texture loadTextureFromApk(String fileName, AssetManager assets) {
        InputStream inputStream = null;
        try {
            inputStream = assets.open(fileName, AssetManager.ACCESS_BUFFER);
        } catch (IOException e) {
            ProExpApp.error(e);
            return null;
        }

        BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
        Bitmap bitmap = BitmapFactory.decodeStream(bufferedStream);
        close(bufferedStream);

        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return loadTextureFromIntBuffer(pixels, bitmap.getWidth(), bitmap.getHeight());
    }

    private static void close(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            ProExpApp.error(e);
        }
    }

    /**
     * Static method: Create a texture object from an int buffer of ARGB pixels.
     * Rows are stored bottom-up.
     */
    public static Texture loadTextureFromIntBuffer(int[] data, int width, int height) {
        // ARGB to RGBA.
        byte[] rawData = new byte[width * height * 4];
        // Only the low byte of each shift survives the byte cast. For example, 0x80FF0000 becomes
        // R=0xFF, G=0, B=0, A=0x80.
        for (int i = 0; i < width * height; ++i) {
            rawData[i * 4] = (byte) (data[i] >>> 16);
            rawData[i * 4 + 1] = (byte) (data[i] >>> 8);
            rawData[i * 4 + 2] = (byte) data[i];
            rawData[i * 4 + 3] = (byte) (data[i] >>> 24);
        }

        // Create the texture.
        Texture texture = new Texture();
        texture.mWidth = width;
        texture.mHeight = height;
        texture.mChannels = 4;
        // A direct native-order buffer is used so native code can read the pixels without an extra
        // copy.
        texture.mData = ByteBuffer.allocateDirect(rawData.length).order(ByteOrder.nativeOrder());
        int size = texture.mWidth * texture.mChannels;

        // Copies source rows in reverse order. With height 2, output row 0 comes from source row
        // 1.
        for (int line = 0; line < texture.mHeight; ++line) {
            texture.mData.put(rawData, size * (texture.mHeight - 1 - line), size);
        }
        // Rewinds the position to 0, so readers start at the first byte rather than at the end of
        // the writes.
        texture.mData.rewind();
        texture.mSuccess = true;
        return texture;
    }

    /*
     * Methods.
     */

    /**
     * Is the image valid?
     */
    public boolean isValid() {
        return mData != null;
    }

    /**
     * Releases the pixel data and the texture id array.
     */
    public void delete() {
        mData = null;
        mTextureID = null;
    }
}
