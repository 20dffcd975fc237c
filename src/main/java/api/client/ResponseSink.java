/*
 * The engine hands one of these to each query callback of NetworkProbe.Listener.
 */
package api.client;

/**
 * Takes a listener's answer to one of the engine's queries.
 */
public interface ResponseSink {
    void reply(int answer);
}
