/*
 * Immutable pair of detail levels, one for results that are still partial and one for all others.
 * AgentManager installs DEFAULT on the reporter at register and a caller's policy at startScan.
 */
package app.engine.status;

/**
 * The detail of the status JSON while a result is still partial, and otherwise.
 */
public class DetailPolicy {

    /**
     * A summary while partial, the full snapshot with its devices otherwise.
     */
    static final DetailPolicy DEFAULT = new DetailPolicy(DetailLevel.SUMMARY, DetailLevel.FULL);

    private final DetailLevel partialLevel;
    private final DetailLevel defaultLevel;

    public DetailPolicy(DetailLevel partialLevel, DetailLevel defaultLevel) {
        this.partialLevel = partialLevel;
        this.defaultLevel = defaultLevel;
    }

    public DetailLevel getPartialLevel() {
        return partialLevel;
    }

    public DetailLevel getDefaultLevel() {
        return defaultLevel;
    }
}
