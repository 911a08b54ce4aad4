/*
 * Stand-in for the Samsung Accessory SDK (not served by any package registry): only the members
 * this app calls. See README, "Stand-ins".
 *
 * A peer agent stands for the watch app: a test or try connects it to the phone's agent, sends it
 * commands, and reads what the phone sent back.
 */
package com.samsung.android.sdk.accessory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SAPeerAgent {
    private final String appName;
    private final String profileVersion;
    private final SAPeerAccessory accessory;
    private final int channel;
    SASocket socket;
    private final List<String> received = new ArrayList<>();

    public SAPeerAgent(String appName, String profileVersion, String accessoryName, int channel) {
        this.appName = appName;
        this.profileVersion = profileVersion;
        this.accessory = new SAPeerAccessory(accessoryName);
        this.channel = channel;
    }

    public String getAppName() {
        return appName;
    }

    public String getProfileVersion() {
        return profileVersion;
    }

    public SAPeerAccessory getAccessory() {
        return accessory;
    }

    /** The watch asks the phone's agent for a service connection; true when it was accepted. */
    public boolean requestConnection(SAAgentV2 agent) {
        agent.onServiceConnectionRequested(this);
        return socket != null;
    }

    /** The watch sends a command over its connection. */
    public void send(String command) {
        if (socket == null)
            throw new IllegalStateException("Not connected");
        socket.onReceive(channel, command.getBytes(StandardCharsets.UTF_8));
    }

    /** Everything the phone sent to the watch, oldest first. */
    public List<String> getReceived() {
        return received;
    }

    void receive(byte[] data) {
        received.add(new String(data, StandardCharsets.UTF_8));
    }

    public static class SAPeerAccessory {
        private final String name;

        SAPeerAccessory(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
