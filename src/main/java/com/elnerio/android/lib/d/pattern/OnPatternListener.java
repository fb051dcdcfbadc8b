package com.elnerio.android.lib.d.pattern;

import java.util.List;

/**
 * onPatternDetected receives the view's own list, which the next touch clears.
 */
public interface OnPatternListener {
    /**
     * A new pattern has begun.
     */
    void onPatternStart();

    /**
     * The pattern was cleared.
     */
    void onPatternCleared();

    /**
     * A pattern was detected from the user.
     * @param pattern The pattern.
     */
    void onPatternDetected(List<Cell> pattern);
}
