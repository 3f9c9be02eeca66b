package com.saucelabs.vusb.client.server.tcp;

/** The id that one side of an ADB connection gives a stream. */
public class ChannelId {

    private final int id;

    public ChannelId(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChannelId && ((ChannelId) o).id == id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }

    @Override
    public String toString() {
        return String.format("ChannelId{0x%08X}", id);
    }
}
