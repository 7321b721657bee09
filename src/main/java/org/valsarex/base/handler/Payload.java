package org.valsarex.base.handler;

/**
 * What a session handler carries; declares no members.
 */
public interface Payload {
}
