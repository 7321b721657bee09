/*
 * Republishes the base session handler contract here with identical type parameters and no
 * members.
 */
package org.valsarex.handler;

import org.valsarex.base.handler.Payload;

public interface SessionHandler<SessionContext,P extends Payload,R>extends org.valsarex.base.handler.BaseSessionHandler<SessionContext,P,R>{
}
