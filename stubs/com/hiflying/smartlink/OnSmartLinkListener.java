// Stand-in for the HiFlying SmartLink library (com.hiflying.smartlink.OnSmartLinkListener): not served by any registry here; members the app calls only.
package com.hiflying.smartlink;

/** Called on the linker's background thread. */
public interface OnSmartLinkListener {
    void onLinked(SmartLinkedModule module);

    void onCompleted();

    void onTimeOut();
}
