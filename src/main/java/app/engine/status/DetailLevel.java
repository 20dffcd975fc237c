/*
 * DetailPolicy picks one level for partial results and one otherwise.
 */
package app.engine.status;

/**
 * How much of a network snapshot a status JSON carries.
 */
public enum DetailLevel {
    NONE, SUMMARY, FULL
}
