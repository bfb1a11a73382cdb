package unnamed;

/** One login's tracking session. Sessions compare by identity. */
public final class TrackingSession {

    public final long generation;
    public final String autograph;
    /** SHA-256 hex of the autograph; queued points are stored under it. */
    public final String owner;

    public TrackingSession(long generation, String autograph, String owner) {
        this.generation = generation;
        this.autograph = autograph;
        this.owner = owner;
    }
}
