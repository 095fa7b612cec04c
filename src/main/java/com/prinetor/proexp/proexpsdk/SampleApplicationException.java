/*
 * An exception that pairs one of the numeric failure codes below with the text shown to the user,
 * which also becomes the Exception message.
 */
package com.prinetor.proexp.proexpsdk;

/**
 * A failure of the AR session; getString() is the message shown to the user.
 */
public class SampleApplicationException extends Exception {
    /**
     * The codes run from 0 to 6, one per kind of failure; the constructor does not check that a
     * given code is one of them.
     */
    public static final int INITIALIZATION_FAILURE = 0;
    public static final int ALREADY_INITIALIZED = 1;
    public static final int TRACKERS_INITIALIZATION_FAILURE = 2;
    public static final int LOADING_TRACKERS_FAILURE = 3;
    public static final int UNLOADING_TRACKERS_FAILURE = 4;
    public static final int TRACKERS_DEINITIALIZATION_FAILURE = 5;
    public static final int CAMERA_INITIALIZATION_FAILURE = 6;

    private final int code;
    private final String string;

    public SampleApplicationException(int code, String string) {
        super(string);
        this.code = code;
        this.string = string;
    }

    public int getCode() {
        return code;
    }

    public String getString() {
        return string;
    }
}
