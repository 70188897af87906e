package com.solrifen.ahmad;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether a network is up, without a Context.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() { }

    /**
     * True when an interface other than loopback is up and has an address.
     */
    public static boolean isConnected() {
        try {
            // Any non-loopback interface counts, Wi-Fi, cellular or VPN alike; being up with an
            // address does not show that a server is reachable.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback() && nif.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to ask
        }
        return false;
    }
}
