// Stand-in for the VPN engine's service interface (the engine is a native library and is not rebuilt
// here): what OpenVPNService's binder offers to the screens that bind it.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal {

    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    /** The binder side of the interface. */
    abstract class Stub extends Binder implements IOpenVPNServiceInternal {

        /** The interface behind a binder that OpenVPNService returned. */
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            // A plain cast, so only a local binder works; AIDL's asInterface also wraps remote
            // binders.
            return (IOpenVPNServiceInternal) binder;
        }
    }
}
