package mc.chronantivpn.hu.state;

// The outcome of a blacklist look-up with its reason (the blacklist reason, or the "No reason" text when not found).
public class Reason {

    private final Tristate state;
    private final String reason;

    public Reason(final Tristate state, final String reason) {
        this.state = state;
        this.reason = reason;
    }

    public Tristate getState() {
        return state;
    }

    public String getReason() {
        return reason;
    }
}
