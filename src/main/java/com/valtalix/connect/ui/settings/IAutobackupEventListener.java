/*
 * Declares a single callback, callForAutoBackup, taking no arguments and returning nothing, for
 * listener classes to implement.
 */
package com.valtalix.connect.ui.settings;

public interface IAutobackupEventListener {
    
    void callForAutoBackup();

}
