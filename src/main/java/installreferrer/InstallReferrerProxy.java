/*
 * Client-side binder proxy that sends one Bundle to a remote service and returns the Bundle it
 * gets back. exchangeBundle writes the interface token, a presence marker and the bundle into a
 * parcel, runs transaction code 1 and then unpacks the reply parcel.
 */
package installreferrer;

import aidl.ParcelCodecs;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class InstallReferrerProxy implements InstallReferrerInterface, IInterface {

	public final IBinder remoteBinder;

	public InstallReferrerProxy(IBinder binder) { remoteBinder = binder;}

	@Override
	public IBinder asBinder() {
		return remoteBinder;
	}

	public final Bundle exchangeBundle(Bundle bundle) throws RemoteException {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
		int codecFlag = ParcelCodecs.flag;
		// marks the bundle as present before writing it
		data.writeInt(1);
		bundle.writeToParcel(data, 0);

		Parcel reply = Parcel.obtain();
		try {
			remoteBinder.transact(1, data, reply, 0);
			// Rethrows any exception the remote side wrote, so it must run before the result is
			// read.
			reply.readException();
		} catch (RuntimeException exception) {
			// The reply is recycled here because this path skips the recycle below.
			reply.recycle();
			throw exception;
		} finally {
			// The request parcel is recycled whether or not the transaction succeeds.
			data.recycle();
		}

		// A leading 0 in the reply means no bundle was returned, giving null.
		Bundle result = reply.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(reply);
		reply.recycle();

		return result;
	}

}
