/*
 * Slot-table operation that advances the SlotEditor by the distance in int argument 0, the only
 * int parameter it names.
 */
package compose.slottable;

import androidx.datastore.preferences.protobuf.l;

import applier.NodeApplier;

import media.AssetNameMatcher;

import recording.RecordingController;

import runtime.SlotEditor;

public final class DistanceOp extends ContextHolder {
    public static final DistanceOp INSTANCE = new DistanceOp(1, 0, 2);

    public DistanceOp(int a, int b, int c) {
        super(a, b, c);
    }

    @Override
    public final void execute(l args, NodeApplier applier, SlotEditor writer, RecordingController controller) {
        writer.advanceBy(args.f(0));
    }

    @Override
    public final String intParamName(int a) {
        // Int argument 0 is labelled "distance"; other indices fall back to the superclass.
        return AssetNameMatcher.isSame(a, 0) ? "distance" : super.intParamName(a);
    }
}
