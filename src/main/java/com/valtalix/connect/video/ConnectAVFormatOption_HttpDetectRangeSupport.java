/*
 * Supplies the http-detect-range-support option: its name is fixed, and its value is whatever
 * string was passed at construction.
 */
package com.valtalix.connect.video;

public class ConnectAVFormatOption_HttpDetectRangeSupport implements ConnectAVFormatOption {
    public static ConnectAVFormatOption_HttpDetectRangeSupport Enable = new ConnectAVFormatOption_HttpDetectRangeSupport("1");
    public static ConnectAVFormatOption_HttpDetectRangeSupport Disable = new ConnectAVFormatOption_HttpDetectRangeSupport("0");

    /**
     * Set once by the constructor and returned unchanged by getValue, with no check on its
     * content.
     */
    private final String mValue;
    public ConnectAVFormatOption_HttpDetectRangeSupport(String value) {
        mValue = value;
    }
    @Override
    public String getName() {
        return "http-detect-range-support";
    }

    @Override
    public String getValue() {
        return mValue;
    }

}
