/*
 * Binder callback stub for the service's upload-batch reply. Transaction 2 unparcels an
 * UploadBatchesResult, and deliverUploadBatches stores it in a shared AtomicReference. It then
 * wakes any thread waiting on that reference's monitor. The owning ServiceClient is used only to
 * reach the host's logger.
 */
package app.measurement;

import android.os.Parcel;

import com.google.android.gms.internal.measurement.y_2;
import com.google.android.gms.internal.measurement.z_2;

import java.util.concurrent.atomic.AtomicReference;

public final class UploadBatchesCallbackStub extends y_2 implements UploadBatchesCallback {
    public final ServiceClient owner;
    public final AtomicReference resultRef;

    public UploadBatchesCallbackStub(ServiceClient serviceClient, AtomicReference atomicReference) {
        this.resultRef = atomicReference;
        this.owner = serviceClient;
        super("com.google.android.gms.measurement.internal.IUploadBatchesCallback");
    }

    @Override
    public final boolean a(int i, Parcel data, Parcel reply) {
        // Other transaction codes return false and nothing is delivered.
        if (i == 2) {
            UploadBatchesResult uploadBatchesResult = (UploadBatchesResult) z_2.a(data, UploadBatchesResult.CREATOR);
            z_2.d(data);
            deliverUploadBatches(uploadBatchesResult);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public final void deliverUploadBatches(UploadBatchesResult uploadBatchesResult) {
        AtomicReference atomicReference = this.resultRef;
        // The batch count is logged and the result stored while the monitor is held. notifyAll
        // follows the set, so a woken waiter finds the result already present.
        synchronized (atomicReference) {
            Logger logger = ((MeasurementHost) this.owner.host).logger;
            MeasurementHost.checkLogger(logger);
            logger.debugLog.logValue(uploadBatchesResult.batches.size(), "[sgtm] Got upload batches from service. count");
            atomicReference.set(uploadBatchesResult);
            atomicReference.notifyAll();
        }
    }
}
