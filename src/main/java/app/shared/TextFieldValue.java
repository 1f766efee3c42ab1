/*
 * Holds an editor value made of text, a selection and an optional composition range. The
 * constructor reads each range's start from the high 32 bits of a long and its end from the low 32
 * bits. It passes each end through Ranges.i with bounds 0 and the length of annotatedString.x, and
 * rebuilds the long only when an end changed. equals, hashCode and toString all cover the three
 * fields.
 */
package app.shared;

import core.Defaults;

import common.Intrinsics;

import hash.IteratorHelper;

import ranges.Ranges;

import selection.RangeUtils;

import text.AnnotatedString;
import text.TextRange;

public final class TextFieldValue {
    public final TextRange composition;
    /**
     * Start sits in the high 32 bits and end in the low 32 bits; for (3L << 32) | 7 the
     * constructor reads start 3 and end 7.
     */
    public final long selection;
    public final AnnotatedString text;

    static {
        int value = Defaults.a;
    }

    public TextFieldValue(AnnotatedString annotatedString, long selection, TextRange textRange) {
        TextRange clampedComposition;
        this.text = annotatedString;
        int length = annotatedString.x.length();
        int i = TextRange.c;
        int start = (int) (selection >> 32);
        int clampedStart = Ranges.i(start, 0, length);
        int end = (int) (selection & 4294967295L);
        int clampedEnd = Ranges.i(end, 0, length);
        // When Ranges.i returns both ends unchanged, the caller's long is stored bit for bit;
        // otherwise RangeUtils.a builds the stored value from the returned ends.
        this.selection = (clampedStart == start && clampedEnd == end) ? selection : RangeUtils.a(clampedStart, clampedEnd);
        // A null composition stays null; a non-null one gets the same end-by-end treatment as the
        // selection and is wrapped in a new TextRange.
        if (textRange != null) {
            int length2 = annotatedString.x.length();
            long compositionRange = textRange.a;
            int compositionStart = (int) (compositionRange >> 32);
            int clampedCompositionStart = Ranges.i(compositionStart, 0, length2);
            int compositionEnd = (int) (compositionRange & 4294967295L);
            int clampedCompositionEnd = Ranges.i(compositionEnd, 0, length2);
            clampedComposition = new TextRange((clampedCompositionStart == compositionStart && clampedCompositionEnd == compositionEnd) ? compositionRange : RangeUtils.a(clampedCompositionStart, clampedCompositionEnd));
        } else {
            clampedComposition = null;
        }
        this.composition = clampedComposition;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TextFieldValue)) {
            return false;
        }
        TextFieldValue textFieldValue = (TextFieldValue) obj;
        long otherSelection = textFieldValue.selection;
        int i = TextRange.c;
        // The selection is compared as a raw long, so both ends must match exactly.
        return this.selection == otherSelection && Intrinsics.a(this.composition, textFieldValue.composition) && Intrinsics.a(this.text, textFieldValue.text);
    }

    public final int hashCode() {
        int hash = this.text.hashCode() * 31;
        int i = TextRange.c;
        int combined = IteratorHelper.g(this.selection, hash, 31);
        TextRange textRange = this.composition;
        // A null composition contributes 0; otherwise Long.hashCode of the composition's long is
        // added.
        return combined + (textRange != null ? Long.hashCode(textRange.a) : 0);
    }

    public final String toString() {
        return "TextFieldValue(text='" + this.text + "', selection=" + TextRange.a(this.selection) + ", composition=" + this.composition + ')';
    }
}
