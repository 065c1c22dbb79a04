package com.quavatra.base.event;

/**
 * EventBus message: type 999 diary changed, 1001 login state changed, 2001 cloud data downloaded.
 */
public class MessageEvent {

    public int type;
    public Object data;
    public Object extra;

    public MessageEvent(int type) {
        this.type = type;
    }
}
