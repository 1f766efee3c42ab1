/*
 * Slot-table operation that takes no arguments and always seeks the SlotEditor to position 0.
 */
package compose.slottable;

import androidx.datastore.preferences.protobuf.l;

import applier.NodeApplier;

import recording.RecordingController;

import runtime.SlotEditor;

public final class SkipOp extends ContextHolder {
    public static final SkipOp INSTANCE = new SkipOp(0, 0, 3);

    public SkipOp(int a, int b, int c) {
        super(a, b, c);
    }

    @Override
    public final void execute(l args, NodeApplier applier, SlotEditor writer, RecordingController controller) {
        writer.seek(0);
    }
}
