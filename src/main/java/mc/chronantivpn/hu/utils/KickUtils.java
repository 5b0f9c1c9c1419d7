package mc.chronantivpn.hu.utils;

// A cached custom-kick verdict for an address: whether to kick and the kick reason (the callers also pass the isocode; nothing reads it back).
public class KickUtils {

    private final boolean kick;
    private final String reason;

    public KickUtils(final boolean kick, final String reason, final String isocode) {
        this.kick = kick;
        this.reason = reason;
    }

    public boolean checkKick() {
        return kick;
    }

    public String getReason() {
        return reason;
    }
}
