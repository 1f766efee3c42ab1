/*
 * Slot-table operation that adds one slot holding a value at the end of an anchored group's data,
 * allowed only while the writer is not inserting.
 */
package compose.slottable;

import androidx.datastore.preferences.protobuf.l;

import applier.NodeApplier;

import common.CommonUtils;

import java.util.ArrayList;

import recording.RecordingController;

import runtime.RememberCallback;
import runtime.RememberWrapper;
import runtime.RuntimeErrors;
import runtime.SlotAnchor;
import runtime.SlotEditor;

public final class AnchorValueOp extends ContextHolder {
    public static final AnchorValueOp INSTANCE = new AnchorValueOp(0, 2, 1);

    public AnchorValueOp(int a, int b, int c) {
        super(a, b, c);
    }

    @Override
    public final void execute(l args, NodeApplier applier, SlotEditor writer, RecordingController controller) {
        SlotAnchor anchor = (SlotAnchor)args.g(0);
        Object value = args.g(1);
        // The callback is queued before the insert check, so it is recorded even when the check
        // fails.
        if(value instanceof RememberWrapper) {
            RememberCallback callback = ((RememberWrapper)value).callback;
            ((ArrayList) controller.pendingCallbacks).add(callback);
        }
        // The writer's current slot range is saved so that it can be restored after the temporary
        // move.
        if(writer.insertCount == 0) {
            int i = writer.currentSlot;
            int j = writer.currentSlotEnd;
            int k = writer.anchorIndex(anchor);
            // The insert point is the data start of group k+1, which is the end of group k's
            // slots.
            int i1 = writer.dataIndex(writer.groups, writer.groupAddress(k + 1));
            writer.currentSlot = i1;
            writer.currentSlotEnd = i1;
            writer.insertSlots(1, k);
            // Inserting at i1 shifts any saved slot at or after it by one. For example, a range
            // 7..9 with i1 = 5 becomes 8..10.
            if(i >= i1) {
                ++i;
                ++j;
            }
            // The value is written into the new slot before the saved range is restored.
            writer.slots[i1] = value;
            writer.currentSlot = i;
            writer.currentSlotEnd = j;
            return;
        }
        // While the writer is inserting, this fails; the throw ends the method on that path.
        RuntimeErrors.fail("Can only append a slot if not current inserting");
        throw null;
    }

    @Override
    public final String objectParamName(int a) {
        return CommonUtils.intsEqual(a, 0) ? "anchor" : (CommonUtils.intsEqual(a, 1) ? "value" : super.objectParamName(a));
    }
}
