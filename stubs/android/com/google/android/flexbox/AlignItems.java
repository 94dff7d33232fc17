// Stand-in for the flexbox library (com.google.android.flexbox) for the support library: only the constant this app uses.
package com.google.android.flexbox;

public final class AlignItems {
    public static final int CENTER = 2;

    private AlignItems() {
    }
}
