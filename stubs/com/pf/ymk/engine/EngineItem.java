package com.pf.ymk.engine;

import android.graphics.Rect;

/**
 * Stands in for the maker's native makeup engine: one detected face. The engine is not at hand, so
 * a face holds only its id and rectangle.
 */
public class EngineItem {
    private final int id;
    private final Rect faceRect = new Rect();

    public EngineItem(int id) {
        this.id = id;
    }

    public Rect getFaceRect() {
        return faceRect;
    }

    public int getX() {
        return faceRect.left;
    }

    public int getY() {
        return faceRect.top;
    }

    public int getWidth() {
        return faceRect.width();
    }

    public int getHeight() {
        return faceRect.height();
    }
}
