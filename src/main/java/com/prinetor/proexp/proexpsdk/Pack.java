package com.prinetor.proexp.proexpsdk;

/**
 * A group of experiences in the fest JSON.
 */
public class Pack {
    private Experience[] experiences;

    /**
     * Never null: a pack without experiences gives an empty array.
     */
    public Experience[] getExperiences() {
        // Stored, so later calls return the same empty array.
        if (experiences == null) {
            experiences = new Experience[0];
        }
        return experiences;
    }
}
