/*
 * Marker interface with no methods, handed to texture-sharing players.
 */
package com.dravilix.player.extra;

public interface SurfaceStateListener {
}
