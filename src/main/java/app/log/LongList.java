/*
 * Growable array of primitive longs. values is the backing store and size counts the used slots,
 * so get rejects any index at or beyond size even when the array is longer.
 */
package app.log;

import app.helpers.IteratorHelper;

import java.util.Arrays;

public final class LongList {
    public int size;
    public long[] values;

    public LongList() {
        this(32);
    }

    /**
     * Grows by doubling, so the capacity must be above zero: doubling 0 stays 0 and the write then
     * throws.
     */
    public final void add(long value) {
        if (this.size == this.values.length) {
            this.values = Arrays.copyOf(this.values, this.size * 2);
        }
        this.values[this.size++] = value;
    }

    public final void addAll(long[] values) {
        int newSize = this.size + values.length;
        // Grows to the larger of double the capacity or the exact size needed. For example,
        // capacity 32 holding 30 values plus 40 new ones grows to 70, not 64.
        if (newSize > this.values.length) {
            this.values = Arrays.copyOf(this.values, Math.max(this.values.length * 2, newSize));
        }
        System.arraycopy(values, 0, this.values, this.size, values.length);
        this.size = newSize;
    }

    public final long get(int index) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException(IteratorHelper.indexMessage(index, "Invalid index ", ", size is ").append(this.size).toString());
        }
        return this.values[index];
    }

    public LongList(int initialCapacity) {
        values = new long[initialCapacity];
    }

    /**
     * This constructor leaves values null, so add, addAll and get throw NullPointerException until
     * values is assigned.
     */
    public LongList(int initialCapacity, int flag) {}
}
