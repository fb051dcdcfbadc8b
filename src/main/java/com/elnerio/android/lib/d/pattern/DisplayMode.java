/*
 * Names the three ways the pattern view can show a pattern.
 */
package com.elnerio.android.lib.d.pattern;

/**
 * How PatternLockView draws the pattern: as drawn, replayed cell by cell, or marked wrong.
 * SavedState keeps the ordinal, so the order must stay.
 */
public enum DisplayMode {
    Correct, Animate, Wrong
}
