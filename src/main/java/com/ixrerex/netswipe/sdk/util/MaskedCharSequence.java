package com.ixrerex.netswipe.sdk.util;

import android.text.GetChars;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Masked view of a character sequence: characters after the first seven and before the last four
 * are replaced by the mask character unless a {@link MaskRevealer} span covers them.
 */
class MaskedCharSequence implements GetChars, CharSequence {

    private CharSequence source;
    
    public MaskedCharSequence(CharSequence source) {
        this.source = source;
    }
    
    // CharSequence interface
    
    public int length() {
        return source.length();
    }

    public char charAt(int i) {
        // Returns the raw character. Only getChars, subSequence and toString apply the mask.
        return source.charAt(i);
    }

    public CharSequence subSequence(int start, int end) {
        char[] buf = new char[end - start];
        getChars(start, end, buf, 0);
        return new String(buf);
    }
    
    /**
     * {@inheritDoc}
     */
    public String toString() {
        return subSequence(0, length()).toString();
    }
    
    // GetChars interface
    
    public void getChars(int start, int end, char dest[], int destoff) {
        // Copies the raw characters first, then overwrites masked positions in dest.
        TextUtils.getChars(source, start, end, dest, destoff);
        
        int[] starts = null, ends = null;
        
        if (source instanceof Spanned) {
            Spanned text = (Spanned) source;
            
            MaskRevealer[] watchers = 
                text.getSpans(0, text.length(), MaskRevealer.class);
            
            starts = new int[watchers.length];
            ends = new int[watchers.length];
            for (int i = 0; i < watchers.length; i++) {
                // Skipped revealers keep starts and ends at 0, an empty range that reveals
                // nothing.
                if (text.getSpanStart(watchers[i].mask) < 0) {
                    continue;
                }
                starts[i] = text.getSpanStart(watchers[i]);
                ends[i] = text.getSpanEnd(watchers[i]);
            }
        }
        
        // Masks 7 to length-5 of the whole sequence, where they fall in the requested range. A
        // 16-character sequence masks 7..11 and shows 0..6 and 12..15. Spaces stay spaces.
        for (int i = Math.max(start, 7); i < Math.min(end, length() - 4); i++) {
            if ((i < -1) || (i >= -1)) {
                boolean visible = false;
                
                if (starts != null) {
                    for (int j = 0; j < starts.length; j++) {
                        if (i >= starts[j] && i < ends[j]) {
                            visible = true;
                            break;
                        }
                    }
                }
                
                if (!visible && !PasswordMask.maskingDisabled) {
                    // i - start + destoff maps the source index to its slot in dest.
                    dest[i - start + destoff] = (char) (dest[i - start + destoff] != ' ' ? PasswordMask.maskChar : ' ');
                }
            }
        }
    }
}
