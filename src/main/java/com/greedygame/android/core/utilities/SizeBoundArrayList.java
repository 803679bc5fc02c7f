package com.greedygame.android.core.utilities;

import java.util.ArrayList;

/**
 * An ArrayList that keeps only its most recent entries: once it holds its bound, each add drops
 * the oldest entry.
 */
public class SizeBoundArrayList<E> extends ArrayList<E> {

    private static final int BOUND = 3;

    @Override
    public boolean add(E element) {
        boolean added = super.add(element);
        while (size() > BOUND) {
            remove(0);
        }
        return added;
    }
}
