/*
 * Header styles for ConnectAlertDialogFragment: a title with a divider line, a warning icon, or a
 * completion icon.
 */
package com.valtalix.connect.ui.widget;

public enum ConnectAlertDialogTypes
{
   /*********************************************************************************************************************
    * Constants
    ********************************************************************************************************************/
   AlertTitle,
   AlertWarn,
   AlertComplete
}
