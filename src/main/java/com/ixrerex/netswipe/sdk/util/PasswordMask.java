/*
 * Masks text in a view, as one shared instance acting both as TransformationMethod and
 * TextWatcher. getTransformation tags the text with a zero-width ViewSpan for the view and wraps
 * it in a MaskedCharSequence. Once that tag is present, onTextChanged places a MaskRevealer over a
 * single newly typed character so it shows briefly. Losing focus or any new insertion removes
 * earlier reveal spans.
 */
package com.ixrerex.netswipe.sdk.util;

import android.graphics.Rect;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.view.View;

/**
 * 
 * A password mask implementation with direct feedback on last key pressed.
 *
 */
public class PasswordMask implements TextWatcher, TransformationMethod {
    
    private static PasswordMask instance;
    
    /**
     * Shared by every MaskedCharSequence; maskingDisabled turns masking off for all views at once.
     */
    static char maskChar = '•';
    static boolean maskingDisabled = false;
    
    public static PasswordMask getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new PasswordMask();
            return instance;
        }
    }
    
    public static void setMaskingDisabled(boolean disabled) {
        PasswordMask.maskingDisabled = disabled;
    }
    
    public CharSequence getTransformation(CharSequence source, View view) {
        if (source instanceof Spannable) {
            Spannable text = (Spannable) source;
            
            // Drops any earlier ViewSpan so the text carries only the one for the current view.
            ViewSpan[] spans = text.getSpans(0, text.length(), ViewSpan.class);
            
            for (int i = 0; i < spans.length; i++) {
                text.removeSpan(spans[i]);
            }
            
            removeMaskSpans(text);
            
            // Zero-width point span at 0, marking the text as shown through this mask.
            text.setSpan(new ViewSpan(view), 0, 0,
                         Spannable.SPAN_POINT_POINT);
        }
        return new MaskedCharSequence(source);
    }
    
    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
        if (s instanceof Spannable) {
            Spannable text = (Spannable) s;
            ViewSpan[] sources = text.getSpans(0, s.length(), ViewSpan.class);

            // Text that this mask never transformed has no ViewSpan and is ignored.
            if (sources.length == 0)
                return;

            View v = null;
            for (int i = 0; v == null && i < sources.length; i++)
                v = sources[i].get();

            if (v == null)
                return;

            // Deletions have count 0 and keep existing reveals. Any insertion clears them, and
            // only a one-character insertion, such as a keystroke rather than a paste, gets a new
            // reveal over start to start+1.
            if (count > 0) {
                removeMaskSpans(text);
                if (count == 1)
                    text.setSpan(new MaskRevealer(text, this), start,
                                 start + count,
                                 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    public void onFocusChanged(View view, CharSequence sourceText,
                               boolean focused, int direction,
                               Rect previouslyFocusedRect) {
        if (!focused && sourceText instanceof Spannable) {
            Spannable text = (Spannable) sourceText;

            removeMaskSpans(text);
        }
    }

    private static void removeMaskSpans(Spannable span) {
        MaskRevealer[] watchers = span.getSpans(0, span.length(),
                                                    MaskRevealer.class);

        for (int i = 0; i < watchers.length; i++)
            span.removeSpan(watchers[i]);
    }
}
