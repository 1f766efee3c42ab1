/*
 * Slot-table operation that moves the SlotEditor to the group named by an anchor argument.
 */
package compose.slottable;

import androidx.datastore.preferences.protobuf.l;

import applier.NodeApplier;

import common.CommonUtils;

import recording.RecordingController;

import runtime.SlotAnchor;
import runtime.SlotEditor;

public final class AnchorOp extends ContextHolder {

    public static final AnchorOp INSTANCE = new AnchorOp(0, 1, 1);

    public AnchorOp(int a, int b, int c) {
        super(a, b, c);
    }


    @Override
    public final void execute(l args, NodeApplier applier, SlotEditor writer, RecordingController controller) {
        SlotAnchor anchor = (SlotAnchor)args.g(0);
        // The writer first resolves the anchor to a current group index and then seeks there, so
        // the anchor stays valid even after groups shift.
        writer.seek(writer.anchorIndex(anchor));
    }

    @Override
    public final String objectParamName(int a) {
        // Object argument 0 is labelled "anchor"; other indices fall back to the superclass.
        return CommonUtils.intsEqual(a, 0) ? "anchor" : super.objectParamName(a);
    }
}
