/*
 * Callbacks for how a challenge ends: completed, cancelled, timed out, protocol error or runtime
 * error.
 */
package org.garmeza.threeds.core;

/**
 * Receives the outcome of a challenge.
 */
public interface ChallengeStatusReceiver {

    void completed(CompletionEvent completionEvent);

    void cancelled();

    void timedout();

    void protocolError(ProtocolErrorEvent protocolErrorEvent);

    void runtimeError(RuntimeErrorEvent runtimeErrorEvent);
}
