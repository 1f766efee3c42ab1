/*
 * Slot-table operation that invokes the action in object argument 0 with the composition handle in
 * object argument 1.
 */
package compose.slottable;

import androidx.datastore.preferences.protobuf.l;

import applier.NodeApplier;

import common.CommonUtils;

import functions.CompositionAction;

import recording.RecordingController;

import runtime.CompositionHandle;
import runtime.SlotEditor;

public final class ComposeInvokeOp extends ContextHolder {
    public static final ComposeInvokeOp INSTANCE = new ComposeInvokeOp(0, 2, 1);

    public ComposeInvokeOp(int a, int b, int c) {
        super(a, b, c);
    }

    @Override
    public final void execute(l args, NodeApplier applier, SlotEditor writer, RecordingController controller) {
        ((CompositionAction)args.g(0)).invoke(((CompositionHandle)args.g(1)));
    }

    @Override
    public final String objectParamName(int a) {
        // Object arguments 0 and 1 get display names; other indices go to the superclass.
        return CommonUtils.intsEqual(a, 0) ? "anchor" : (CommonUtils.intsEqual(a, 1) ? "composition" : super.objectParamName(a));
    }
}
