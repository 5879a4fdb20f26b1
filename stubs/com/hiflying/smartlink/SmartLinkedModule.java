// Stand-in for the HiFlying SmartLink library (com.hiflying.smartlink.SmartLinkedModule): not served by any registry here; members the app calls only.
package com.hiflying.smartlink;

/** A module that answered a link attempt: its MAC and its IPv4 address, as it reported them. */
public class SmartLinkedModule {
    private final String mMac;
    private final String mModuleIP;

    public SmartLinkedModule(String mac, String moduleIP) {
        mMac = mac;
        mModuleIP = moduleIP;
    }

    public String getMac() {
        return mMac;
    }

    public String getModuleIP() {
        return mModuleIP;
    }
}
