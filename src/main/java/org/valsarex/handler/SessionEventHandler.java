/*
 * Republishes the base event handler contract here, adding no members; SessionContext is a type
 * variable.
 */
package org.valsarex.handler;

import org.valsarex.base.handler.Payload;

public interface SessionEventHandler<SessionContext,P extends Payload,R>extends org.valsarex.base.handler.BaseSessionEventHandler<SessionContext,P,R>{
}
