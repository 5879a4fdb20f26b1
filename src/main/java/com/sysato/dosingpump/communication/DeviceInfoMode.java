/*
 * Plain holder for three strings describing one device: its IP address, type number and serial
 * number, each read and written through a getter and setter with no checks.
 */
package com.sysato.dosingpump.communication;

public class DeviceInfoMode {
    String ip;
    String typenum;
    String serialnum;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSerialnum() {
        return serialnum;
    }

    public void setSerialnum(String serialnum) {
        this.serialnum = serialnum;
    }

    public String getTypenum() {
        return typenum;
    }

    public void setTypenum(String typenum) {
        this.typenum = typenum;
    }
}
