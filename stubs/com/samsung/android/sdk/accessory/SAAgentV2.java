/*
 * Stand-in for the Samsung Accessory SDK (not served by any package registry): only the members
 * this app calls. See README, "Stand-ins".
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class SAAgentV2 {
    public interface RequestAgentCallback {
        void onAgentAvailable(SAAgentV2 agent);

        void onError(int errorCode, String errorMsg);
    }

    private final Class<? extends SASocket> socketClass;
    private final List<SAPeerAgent> peers = new ArrayList<>();

    protected SAAgentV2(String tag, Context context, Class<? extends SASocket> socketClass) {
        this.socketClass = socketClass;
    }

    /** Builds the named agent class with its (Context) constructor on the main thread. */
    public static void requestAgent(Context context, String className, RequestAgentCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                SAAgentV2 agent = (SAAgentV2) Class.forName(className).getConstructor(Context.class).newInstance(context);
                callback.onAgentAvailable(agent);
            } catch (Exception e) {
                callback.onError(1, e.toString());
            }
        });
    }

    /**
     * Accepts at once, building the socket with its no-argument constructor and answering before
     * returning; the SDK answers later.
     */
    protected void acceptServiceConnectionRequest(SAPeerAgent peer) {
        SASocket socket;
        try {
            socket = socketClass.getConstructor().newInstance();
        } catch (Exception e) {
            onServiceConnectionResponse(peer, null, 1);
            return;
        }
        socket.connect(peer);
        peers.add(peer);
        onServiceConnectionResponse(peer, socket, 0);
    }

    /**
     * Does nothing; the SDK tells the peer it was refused.
     */
    protected void rejectServiceConnectionRequest(SAPeerAgent peer) {
    }

    /** Answers with the peers connected so far. */
    protected void findPeerAgents() {
        onFindPeerAgentsResponse(peers.toArray(new SAPeerAgent[0]), peers.isEmpty() ? 1 : 0);
    }

    public void releaseAgent() {
        peers.clear();
    }

    protected void onServiceConnectionRequested(SAPeerAgent peer) {
        acceptServiceConnectionRequest(peer);
    }

    protected void onServiceConnectionResponse(SAPeerAgent peer, SASocket socket, int result) {
    }

    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
    }

    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
    }

    protected void onAuthenticationResponse(SAPeerAgent peer, SAAuthenticationToken token, int error) {
    }

    protected void onError(SAPeerAgent peer, String message, int code) {
    }
}
