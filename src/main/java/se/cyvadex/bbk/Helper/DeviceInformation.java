package se.cyvadex.bbk.Helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the type of the active network from the system, for the network data sent to the client
 * and the agent.
 */
public class DeviceInformation {

    private final DependencyInjection mInjector;

    /**
     * Constructor for the DeviceInformation class, giving it
     * internal access to the DependencyInjection of application classes.
     * @param injector The DependencyInjection
     */
    public DeviceInformation(DependencyInjection injector) {
        mInjector = injector;
    }

    /**
     * Returns the type name of the active network, such as "MOBILE" or "WIFI"
     * @return The type name, or "NONE" without an active network
     */
    public String networkStatus() {
        NetworkInfo info = activeNetwork();
        return info == null ? "NONE" : info.getTypeName();
    }

    /**
     * Returns the subtype name of the active network, such as "LTE" for mobile data
     * @return The subtype name, or "" without an active network
     */
    public String networkSubType() {
        NetworkInfo info = activeNetwork();
        return info == null ? "" : info.getSubtypeName();
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) mInjector.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
