// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

public class Frame {
    private final Image[] images;

    Frame(Image... images) {
        this.images = images;
    }

    public int getNumImages() {
        return images.length;
    }

    public Image getImage(int index) {
        return images[index];
    }
}
