/*
 * Change recorder holding two separate operation lists, slots and extras.
 */
package compose.slottable;

import changes.ChangeRecorder;

public final class DualScopeState extends ChangeRecorder {

    public final OperationList slots = new OperationList();
    public final OperationList extras = new OperationList();
}
