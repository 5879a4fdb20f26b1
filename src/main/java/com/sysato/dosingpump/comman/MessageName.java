/*
 * Its constructor takes a name string but keeps nothing, so an instance carries no data.
 */
package com.sysato.dosingpump.comman;

public class MessageName {
    public MessageName(String name){
    }
}
