/*
 * Binder callback stub that receives trigger URIs from the measurement service. It unparcels the
 * list on transaction 2 and hands it to a waiting thread through a shared AtomicReference, whose
 * monitor also serves for wait/notify.
 */
package app.measurement;

import android.os.Parcel;

import com.google.android.gms.internal.measurement.y_2;
import com.google.android.gms.internal.measurement.z_2;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class TriggerUrisCallbackStub extends y_2 implements StateHolder {
    public final AtomicReference resultRef;

    public TriggerUrisCallbackStub(ServiceClient serviceClient, AtomicReference atomicReference) {
        this.resultRef = atomicReference;
        super("com.google.android.gms.measurement.internal.ITriggerUrisCallback");
    }

    @Override
    public final boolean a(int i, Parcel data, Parcel reply) {
        // Only transaction code 2 is handled: a typed TriggerUri list is read and delivered. Any
        // other code returns false to report it as not handled.
        if (i == 2) {
            List referenceList = data.createTypedArrayList(TriggerUri.CREATOR);
            z_2.d(data);
            deliverTriggerUris(referenceList);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public final void deliverTriggerUris(List triggerUris) {
        AtomicReference atomicReference = this.resultRef;
        // The set and notifyAll happen under the reference's monitor, so a thread waiting on it
        // wakes with the list already stored.
        synchronized (atomicReference) {
            atomicReference.set(triggerUris);
            atomicReference.notifyAll();
        }
    }
}
