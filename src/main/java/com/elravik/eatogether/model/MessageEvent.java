/*
 * Immutable event carrying one text message posted over EventBus.
 */
package com.elravik.eatogether.model;

public class MessageEvent {
    public final String message;

    public MessageEvent(String message) {
        this.message = message;
    }
}
