/*
 * Binder interface for a Custom Tabs service with three calls: warm-up, opening a session with a
 * callback, and hinting a URL that may be launched. asInterface turns an IBinder into this
 * interface. In the same process it returns the local object, otherwise a Proxy. The Proxy
 * marshals each call into a Parcel, sends it with a numbered transaction, and reads back an
 * exception slot and a boolean result.
 */
package app.customtabs;

/**
 * Binder粘合类 → 客户端拿到这个Binder转成Proxy，然后调用远程方法。
 * Interface definition for a Custom Tabs Service.
 */
public interface ICustomTabsService extends android.os.IInterface {

    /** Binder base class; converts an IBinder into this interface. */
    public static abstract class Stub extends android.os.Binder implements ICustomTabsService {

        private static class Proxy implements ICustomTabsService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean warmup(long flags) throws android.os.RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(flags);
                    // Code 2 selects warmup on the receiving side, while newSession and
                    // mayLaunchUrl use 3 and 4. Flag 0 makes the call wait for the reply.
                    mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean newSession(ICustomTabsCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder.
                    data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean mayLaunchUrl(ICustomTabsCallback callback,
                                        android.net.Uri url,
                                        android.os.Bundle options,
                                        java.util.List<android.os.Bundle> otherLikelyBundles)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((null != callback) ? callback.asBinder() : null);
                    // A 1 or 0 marker precedes each optional parcelable so the reader knows
                    // whether one follows. The url, the options and the list must stay in this
                    // order.
                    if (null != url) {
                        data.writeInt(1);
                        url.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (null != options) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {

                        data.writeInt(0);
                    }
                    // Writes the element count followed by each Bundle.
                    data.writeTypedList(otherLikelyBundles);
                    mRemote.transact(4, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Used both as the token written in every call and as the key for queryLocalInterface.
         */
        private static final java.lang.String DESCRIPTOR = "android.support.customtabs.ICustomTabsService";

        /**
         * Cast an IBinder object into an ICustomTabsService interface,generating
         * a proxy if needed.
         */

        public static ICustomTabsService asInterface(android.os.IBinder obj) {
            if ((null == obj)) {
                return null;
            }
            // A binder in the same process returns its local implementation, so calls skip
            // parceling; otherwise a Proxy wraps the binder.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((null != iin) && (iin instanceof ICustomTabsService))) {
                return ((ICustomTabsService) iin);
            }
            return new ICustomTabsService.Stub.Proxy(obj);
        }

    }

    boolean warmup(long l) throws android.os.RemoteException;

    boolean newSession(ICustomTabsCallback cb) throws android.os.RemoteException;

    boolean mayLaunchUrl(ICustomTabsCallback cb, android.net.Uri uri, android.os.Bundle b,
                         java.util.List<android.os.Bundle> list) throws android.os.RemoteException;

}
