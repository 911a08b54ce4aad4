/*
 * Stand-in for the Samsung Accessory SDK (not served by any package registry): only the members
 * this app calls. See README, "Stand-ins".
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
    private SAPeerAgent peer;

    protected SASocket(String name) {
    }

    void connect(SAPeerAgent peer) {
        this.peer = peer;
        peer.socket = this;
    }

    /** Delivers data to the connected watch. */
    public void send(int channel, byte[] data) throws IOException {
        // The channel is ignored; the SDK sends on the given channel.
        if (peer == null)
            throw new IOException("Not connected");
        peer.receive(data);
    }

    public abstract void onServiceConnectionLost(int reason);

    public abstract void onError(int channel, String message, int code);

    public abstract void onReceive(int channel, byte[] data);
}
