package com.valtalix.connect.video;

/**
 *
 * Purpose: An Exception class specific to the video Module.
 */
public class ConnectVideoException extends Exception {
    /**
     * Fixed so that serialized instances stay compatible when the class changes.
     */
    private static final long serialVersionUID = 2842750295729057290L;
}
