/*
 * Change recorder holding a single operation list, slots.
 */
package compose.slottable;

import changes.ChangeRecorder;

public final class ScopeState extends ChangeRecorder {
    public final OperationList slots = new OperationList();
}
