package org.valsarex.base.handler;

/**
 * Base of SessionHandler; declares no members.
 */
public interface BaseSessionHandler<C, P extends Payload, R> {
}
