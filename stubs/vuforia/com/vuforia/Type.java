// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

/** Identifies a kind of tracker. */
public final class Type {
    Type() {
    }
}
