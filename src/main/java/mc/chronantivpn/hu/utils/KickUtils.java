package mc.chronantivpn.hu.utils;

// A cached custom-kick verdict for an address: whether to kick, the kick reason and the address's isocode.
public class KickUtils {

    private final boolean kick;
    private final String reason;
    private final String isocode;

    public KickUtils(final boolean kick, final String reason, final String isocode) {
        this.kick = kick;
        this.reason = reason;
        this.isocode = isocode;
    }

    public boolean checkKick() {
        return kick;
    }

    public String getReason() {
        return reason;
    }

    public String getIsocode() {
        return isocode;
    }
}
