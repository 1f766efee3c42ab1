/*
 * Small int-pair holder whose meaning depends on type. Type 8 prints as a grid size (rows/cols)
 * and type 9 as a holder position (row/col). Type 10 stores a resolved OpenGL attribute or uniform
 * location in both row and column. Type 0 keeps the larger of two ints in row and the smaller in
 * column. getMappedCode converts specific column values to fixed codes.
 */
package app.render;

import errors.CameraException;

import recycler.LayoutHolder;

import android.opengl.GLES20;
import android.util.Log;
import android.view.View;

import glutil.GlDefaults;

import media.VolumeHelper;

import textutil.StringJoin;

public class LayoutSpec {
    public int column;
    public int row;
    public final int type;

    public LayoutSpec(int primary, int secondary, int flag) {
        this.type = flag;
        this.row = primary;
        this.column = secondary;
    }

    /**
     * Fixed lookup on column: 2→10, 5→11, 29→12, 42→16, 22→1073741824, 23→15, and any other value
     * →0. For example, column 42 skips the first three checks and, because it equals 42, returns
     * 16.
     */
    public int getMappedCode() {
        int i = this.column;
        if (i == 2) {
            return 10;
        }
        if (i == 5) {
            return 11;
        }
        if (i == 29) {
            return 12;
        }
        if (i != 42) {
            if (i == 22) {
                return 1073741824;
            }
            return i == 23 ? 15 : 0;
        }
        return 16;
    }

    /**
     * Copies the view's left edge into row and its top edge into column.
     */
    public void updateFromView(LayoutHolder layoutHolder) {
        View view = layoutHolder.view;
        this.row = view.getLeft();
        this.column = view.getTop();
        view.getRight();
        view.getBottom();
    }

    @Override // java.lang.Object
    public String toString() {
        switch (this.type) {
            case 8:
                return StringJoin.appendLast(new StringBuilder("GridSize{rows=").append(this.row).append(", cols="),
                    this.column, '}');
            case 9:
                return StringJoin.appendLast(new StringBuilder("Holder{row=").append(this.row).append(", col="),
                    this.column, '}');
            default:
                return super.toString();
        }
    }

    /**
     * Orders the pair with type 0. For example, (3, 7) gives row 7 and column 3.
     */
    public LayoutSpec(int primary, int secondary) {
        this(Math.max(primary, secondary), Math.min(primary, secondary), 0);
    }

    /**
     * VolumeHelper.ordinal picks the lookup: ordinal 0 queries an attribute location and ordinal 1
     * a uniform location. Any other value throws CameraException.
     */
    public LayoutSpec(int program, int locationType, String name) {
        this.type = 10;
        int i = VolumeHelper.ordinal(locationType);
        if (i == 0) {
            i = GLES20.glGetAttribLocation(program, name);
        } else if (i == 1) {
            i = GLES20.glGetUniformLocation(program, name);
        } else {
            throw new CameraException();
        }
        this.row = i;
        // reads the shared GL matrix, which loads its holder class
        float[] matrix = GlDefaults.matrix;
        // A negative location means the name is absent from the linked program. It is logged and
        // turned into a RuntimeException, so no instance with an invalid location is returned.
        if (i < 0) {
            String message = "Unable to locate " + name + " in program";
            Log.e("Egloo", message);
            throw new RuntimeException(message);
        }
        this.column = i;
    }

    /**
     * Sets only type; row and column stay 0.
     */
    public LayoutSpec(int value) {
        this.type = value;
    }
}
