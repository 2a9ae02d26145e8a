package com.garrotor.droid.journalcourier.v2.flexibleui;

/**
 * A width and height from a style sheet, in CSS pixels.
 */
public class Size {

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return String.format("%dpx %dpx", width, height);
    }
}
