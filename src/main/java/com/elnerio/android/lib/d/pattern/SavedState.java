/*
 * Carries PatternLockView's pattern, display mode and three flags across a state save and restore.
 * Saving uses the constructor that takes values, and the framework rebuilds the object from a
 * Parcel through CREATOR, which calls the private Parcel constructor. writeToParcel and that
 * constructor must handle the same fields in the same order, after the superclass state.
 */
package com.elnerio.android.lib.d.pattern;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Instance state of PatternLockView.
 */
public class SavedState extends View.BaseSavedState {

    private final String serializedPattern;
    private final int displayMode;
    private final boolean inputEnabled;
    private final boolean inStealthMode;
    private final boolean tactileFeedbackEnabled;

    SavedState(Parcelable superState, String serializedPattern, int displayMode,
            boolean inputEnabled, boolean inStealthMode, boolean tactileFeedbackEnabled) {
        super(superState);
        this.serializedPattern = serializedPattern;
        this.displayMode = displayMode;
        this.inputEnabled = inputEnabled;
        this.inStealthMode = inStealthMode;
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    private SavedState(Parcel in) {
        super(in);
        serializedPattern = in.readString();
        displayMode = in.readInt();
        // Booleans travel as ints, 1 for true and 0 for false, and any non-zero value reads back
        // as true.
        inputEnabled = in.readInt() != 0;
        inStealthMode = in.readInt() != 0;
        tactileFeedbackEnabled = in.readInt() != 0;
    }

    public String getSerializedPattern() {
        return serializedPattern;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    public boolean isInStealthMode() {
        return inStealthMode;
    }

    public boolean isTactileFeedbackEnabled() {
        return tactileFeedbackEnabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Parcel writes a null string so that readString returns null, so a missing pattern
        // survives the round trip.
        dest.writeString(serializedPattern);
        dest.writeInt(displayMode);
        dest.writeInt(inputEnabled ? 1 : 0);
        dest.writeInt(inStealthMode ? 1 : 0);
        dest.writeInt(tactileFeedbackEnabled ? 1 : 0);
    }

    /**
     * Parcelable requires this field, and the framework finds it under this exact name to rebuild
     * saved states.
     */
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
        public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
        }

        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    };
}
