/*
 * Binder interface type shared by the proxy and the stub of the referrer service.
 */
package installreferrer;

import android.os.IInterface;

public interface InstallReferrerInterface extends IInterface {
}
