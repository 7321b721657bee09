/*
 * Callback for string messages; implementations may throw either declared error.
 */
package com.dravilix.player.listener;

public interface MessageListener {
    void onMessage(String message) throws UnsatisfiedLinkError, SecurityException;
}
