/*
 * Event type whose constructor takes a message string but stores nothing, so an instance carries
 * no data.
 */
package com.sysato.dosingpump.comman;

public class MessageEvent {

    public MessageEvent(String message){
    }
}
