/*
 * Abstracts loading a native library by name, reporting failure by throwing.
 */
package com.valtalix.connect.video;

public interface ConnectLibLoader {

    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
