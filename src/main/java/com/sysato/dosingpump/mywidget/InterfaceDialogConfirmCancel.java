/*
 * Callback through which a dialog reports confirm with a value, or cancel.
 */
package com.sysato.dosingpump.mywidget;

public interface InterfaceDialogConfirmCancel {

    void confirmOperate(int dailogID, Object value);

    void cancelOperate(int dailogID);

}
