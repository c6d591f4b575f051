// Stand-in for the Cast Companion Library's TransientNetworkDisconnectionException. The stand-in
// receivers need no network, so nothing throws it; it exists because the app catches it.
// Not the real library.
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
    public TransientNetworkDisconnectionException() {
    }
}
