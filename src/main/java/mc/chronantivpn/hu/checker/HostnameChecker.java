/*
 * Decides whether a connection hostname passes the configured filter, returning a Tristate.
 * isAllowed chooses its behaviour from HOSTNAME_MODE and tests each listed entry with matches,
 * whose rule comes from HOSTNAME_CHECK. A null from matches marks an unknown rule and turns the
 * whole result into ERROR.
 */
package mc.chronantivpn.hu.checker;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.state.Tristate;
import mc.chronantivpn.hu.utils.ConsoleUtils;

public class HostnameChecker {

    public static Tristate isAllowed(String hostname) {
        String mode = CacheConf.HOSTNAME_MODE;
        String check = CacheConf.HOSTNAME_CHECK;

        switch (mode) {
            case "NONE":
                return Tristate.SUCCESS;
            case "WHITELIST": {
                // One matching entry admits the hostname. Comparisons are plain case-sensitive
                // String operations, so "A" does not EQUALS "a".
                for (String listedHostname : CacheConf.HOSTNAME) {
                    Boolean match = matches(hostname, listedHostname, check);
                    if (match == null) return Tristate.ERROR;

                    if (match)
                        return Tristate.SUCCESS;
                }
                ConsoleUtils.sendWarn("ChronAntiVPN", "&cYou cannot connect with this hostname: &5" + hostname);
                return Tristate.UNSUCCESS;
            }
            // HOSTNAME_CHECK is only tested inside the loops, so with an empty HOSTNAME list an
            // unknown rule is never reported: WHITELIST then rejects and BLACKLIST accepts.
            case "BLACKLIST": {
                for (String listedHostname : CacheConf.HOSTNAME) {
                    Boolean match = matches(hostname, listedHostname, check);
                    if (match == null) return Tristate.ERROR;

                    if (match) {
                        ConsoleUtils.sendWarn("ChronAntiVPN", "&cYou cannot connect with this hostname: &5" + hostname);
                        return Tristate.UNSUCCESS;
                    }
                }
                return Tristate.SUCCESS;
            }
            default:
                ConsoleUtils.sendWarn("ChronAntiVPN", "&cThe set check mode is invalid: &5" + mode + "&c; Use one of these instead: &5NONE, WHITELIST, BLACKLIST");
                return Tristate.ERROR;
        }
    }

    /**
     * Returns Boolean rather than boolean so that null can mean an unknown rule. CONTAINS and
     * STARTS_WITH treat the listed text as a substring or a prefix of the hostname.
     */
    private static Boolean matches(String hostname, String listedHostname, String check) {
        switch (check) {
            case "EQUALS":
                return hostname.equals(listedHostname);
            case "CONTAINS":
                return hostname.contains(listedHostname);
            case "STARTS_WITH":
                return hostname.startsWith(listedHostname);
            default:
                ConsoleUtils.sendWarn("ChronAntiVPN", "&cThe set check mode is invalid: &5" + check + "&c; Use one of these instead: &5EQUALS, CONTAINS, STARTS_WITH");
                return null;
        }
    }

}
