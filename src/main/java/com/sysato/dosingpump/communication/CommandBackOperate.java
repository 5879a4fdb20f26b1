/*
 * Receives a command queue's result: dataOperate on success, errorOperate with the failure code.
 */
package com.sysato.dosingpump.communication;

public interface CommandBackOperate {
    void dataOperate();
    void errorOperate(int errorType);
}
