// Stand-in for the Cast Companion Library's NoConnectionException: thrown when no Cast receiver
// is connected. Not the real library.
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {
    public NoConnectionException() {
        super("Not connected to a Cast receiver");
    }
}
