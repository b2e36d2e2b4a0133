/*
 * An immutable holder of four inset values, set once in the constructor and read field by field,
 * as the tests and the example do when they compare or print them.
 */
package com.belrolin.apputility;

/**
 * Insets in pixels for each side, read by the game.
 */
public class NativeInsets {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public NativeInsets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
