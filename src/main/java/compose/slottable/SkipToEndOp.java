/*
 * Slot-table operation that takes no arguments and moves the SlotEditor to the end of its current
 * group.
 */
package compose.slottable;

import androidx.datastore.preferences.protobuf.l;

import applier.NodeApplier;

import recording.RecordingController;

import runtime.SlotEditor;

public final class SkipToEndOp extends ContextHolder {
    public static final SkipToEndOp INSTANCE = new SkipToEndOp(0, 0, 3);

    public SkipToEndOp(int a, int b, int c) {
        super(a, b, c);
    }

    @Override
    public final void execute(l args, NodeApplier applier, SlotEditor writer, RecordingController controller) {
        writer.skipToGroupEnd();
    }
}
