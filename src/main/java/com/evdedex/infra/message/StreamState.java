/*
 * Mutable holder for a sequence number, a message count and a flag, starting at 0, 0 and false.
 * The setters accept any value without checks.
 */
package com.evdedex.infra.message;

public class StreamState {

    private int sequence = 0;
    private int messageCount = 0;
    private boolean flag = false;


    public StreamState() {

    }

    public int getMessageCount() {
        return messageCount;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
