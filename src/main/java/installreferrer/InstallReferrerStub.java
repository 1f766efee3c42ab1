/*
 * Abstract binder base for the service side of the referrer interface; it adds only a constant
 * DEFAULT_VALUE of 0.
 */
package installreferrer;

import android.os.Binder;
import android.os.IInterface;

public abstract class InstallReferrerStub extends Binder implements InstallReferrerInterface, IInterface {

	public static final int DEFAULT_VALUE;

	static {
		DEFAULT_VALUE = 0;
	}

}
