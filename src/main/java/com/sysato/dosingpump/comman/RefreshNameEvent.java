/*
 * Event type whose constructor takes a string but stores nothing, so an instance carries no data.
 */
package com.sysato.dosingpump.comman;

public class RefreshNameEvent {

    public RefreshNameEvent(String event){
    }
}
