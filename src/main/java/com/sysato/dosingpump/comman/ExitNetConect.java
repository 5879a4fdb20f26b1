/*
 * Creates one shared instance on the first getInstance call and returns that same instance on
 * later calls; the class holds no other state.
 */
package com.sysato.dosingpump.comman;

public class ExitNetConect {
    private static ExitNetConect exitNetConect;
    public static ExitNetConect getInstance(){
        if (exitNetConect == null)
                exitNetConect = new ExitNetConect();
        return exitNetConect;
    }
}
