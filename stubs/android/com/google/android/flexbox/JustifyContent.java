// Stand-in for the flexbox library (com.google.android.flexbox) for the support library: only the constant this app uses.
package com.google.android.flexbox;

public final class JustifyContent {
    public static final int SPACE_AROUND = 4;

    private JustifyContent() {
    }
}
