/*
 * Abstract Binder base for the service interface, declaring a constant code of 0.
 */
package ipc;

import android.os.Binder;
import android.os.IInterface;

public abstract class ServiceStub extends Binder implements ServiceInterface, IInterface {
    public static final int defaultCode = 0;
}
