package org.valsarex.base.handler;

/**
 * Base of SessionEventHandler; declares no members.
 */
public interface BaseSessionEventHandler<C, P extends Payload, R> {
}
