/*
 * Turns socket addresses into text and vets address strings. The getHostAddress overloads render
 * an address through a cache keyed by InetAddress, optionally on an async task that hands the text
 * to a consumer. isUnresolved runs a string through emptiness, sentinel, format, repeated-octet
 * and local or test prefix checks, and reports the first failure when messages are enabled.
 * CheckAddress keeps static first-seen address maps so checkCHANGE can tell when a known name or
 * UUID arrives from another address.
 */
package mc.chronantivpn.hu.checker;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CustomMap;
import mc.chronantivpn.hu.utils.PlatformUtils;

public class IPChecker {
    public enum IPValidator {
        VALID,
        INVALID,
        BLOCKED
    }

    public enum IPVersion {
        IP_V4,
        IP_V6,
        INVALID
    }

    /**
     * Filled lazily through storeIfAbsent, so each InetAddress's text is computed once and then
     * served from here. Nothing in this class removes entries.
     */
    private final CustomMap<InetAddress, String> cacheAddress = new CustomMap<>();

    /**
     * Returns true only when the address is resolved, a consumer is given and the task was
     * scheduled; otherwise the consumer is never called. isResolved is captured here so the task
     * does not test the address again.
     */
    public boolean getHostAddress(InetSocketAddress address, Consumer<String> consumer, boolean checkSynchronously) {
        boolean isResolved = ((address != null && (!address.isUnresolved())));
        if (isResolved && (consumer != null)) {
            if (PlatformUtils.runTaskAsynchronously(() ->
                    PlatformUtils.callback(consumer, getHostAddress(isResolved, address), checkSynchronously))) return true;
        }
        return false;
    }

    /**
     * A null or unresolved address yields the CacheConf.UNKNOWN sentinel instead of text.
     */
    public String getHostAddress(InetSocketAddress address) {
        return ((address != null && (!address.isUnresolved())) ? getHostAddress(address.getAddress()) : CacheConf.UNKNOWN);
    }

    private String getHostAddress(boolean isResolved, InetSocketAddress address) {
        return (isResolved ? getHostAddress(address.getAddress()) : CacheConf.UNKNOWN);
    }

    /**
     * Same flow for a bare InetAddress, where only null counts as unresolved.
     */
    public boolean getHostAddress(InetAddress address, Consumer<String> consumer, boolean checkSynchronously) {
        boolean isResolved = (address != null);
        if (isResolved && (consumer != null)) {
            if (PlatformUtils.runTaskAsynchronously(() ->
                    PlatformUtils.callback(consumer, getHostAddress(isResolved, address), checkSynchronously))) return true;
        }
        return false;
    }

    public String getHostAddress(InetAddress address) {
        return ((address != null) ? cacheAddress.storeIfAbsent(address, address::getHostAddress) : CacheConf.UNKNOWN);
    }

    private String getHostAddress(boolean isResolved, InetAddress address) {
        return (isResolved ? cacheAddress.storeIfAbsent(address, address::getHostAddress) : CacheConf.UNKNOWN);
    }

    /**
     * Checks run in order and stop at the first failure, so one call sends at most one error. The
     * command flag picks which prefix rules checkBlockedAddress applies.
     */
    public IPValidator isUnresolved(Object user, String address, boolean command, boolean enabled) {
        if (!((address == null) || address.trim().isEmpty())) {
            // Rejects the UNKNOWN sentinel that getHostAddress returns for unresolved addresses
            // before any parsing.
            if (address.equals(CacheConf.UNKNOWN)) {
                sendError(user, CacheConf.A_NULL_IP_ADDRESS_WAS_DETECTED, enabled);
                return IPValidator.INVALID;
            }
            IPFormatted formatted = checkAddressFormatted(address);
            if ((!((formatted.getFormatted())))) {
                sendError(user, CacheConf.IP_ADDRESS_FORMAT_IS_INCORRECT, enabled);
                return IPValidator.INVALID;
            }
            // Reject IPv4 addresses made of four identical octets, such as 0.0.0.0
            if (formatted.getVersion() == IPVersion.IP_V4) {
                String section = address.split("\\.")[0];
                if (address.equals(section + "." + section + "." + section + "." + section)) {
                    sendError(user, CacheConf.THE_IP_ADDRESS_IS_BANNED, enabled);
                    return IPValidator.BLOCKED;
                }
            }
            if ((checkBlockedAddress(user, address, command, enabled))) {
                return IPValidator.BLOCKED;
            }
        } else {
            sendError(user, CacheConf.YOU_DIDN_T_ENTER_AN_IP_ADDRESS, enabled);
            return IPValidator.INVALID;
        }
        return IPValidator.VALID;
    }

    private IPFormatted checkAddressFormatted(String address) {
        try {
            InetAddress inetAddress = InetAddress.getByName(address);
            boolean formatted = (address.equals(inetAddress.getHostAddress()));
            if (inetAddress instanceof Inet4Address)
                return new IPFormatted(IPVersion.IP_V4, formatted);
            else {
                if (inetAddress instanceof Inet6Address)
                    return new IPFormatted(IPVersion.IP_V6, formatted);
            }
        } catch (UnknownHostException ignored) {
        }
        return new IPFormatted(IPVersion.INVALID, false);
    }

    private boolean checkBlockedAddress(Object user, String address, boolean command, boolean enabled) {
        if (CacheConf.ADDRESS_CHECK_BLOCKED) {
            // With LOCALHOST on and no command, only addresses starting with a LOCAL_IP_ADDRESS
            // prefix pass. Otherwise addresses starting with a local or test prefix are blocked.
            // Matching is by text prefix, not by network range.
            if ((!(command) && CacheConf.LOCALHOST) ? checkLocalhost(user, address, enabled) : checkServerhost(user, address, enabled))
                return true;
        }
        return false;
    }

    private boolean checkLocalhost(Object user, String address, boolean enabled) {
        if ((!(CacheConf.LOCAL_IP_ADDRESS.stream().anyMatch(address::startsWith)))) {
            sendError(user, CacheConf.NOT_LOCALHOST_IP_ADDRESS, enabled);
            return true;
        }
        return false;
    }

    private boolean checkServerhost(Object user, String address, boolean enabled) {
        if (CacheConf.LOCAL_IP_ADDRESS.stream().anyMatch(address::startsWith)) {
            sendError(user, CacheConf.THE_LOCAL_IP_ADDRESS_IS_BANNED, enabled);
            return true;
        }
        if (CacheConf.TEST_IP_ADDRESS.stream().anyMatch(address::startsWith)) {
            sendError(user, CacheConf.THE_TEST_IP_ADDRESS_IS_BANNED, enabled);
            return true;
        }
        return false;
    }

    public class IPFormatted {
        private final IPVersion version;
        private final boolean formatted;

        public IPFormatted(IPVersion version, boolean formatted) {
            this.version = version;
            this.formatted = formatted;
        }

        public IPVersion getVersion() {
            return version;
        }

        public boolean getFormatted() {
            return formatted;
        }
    }

    /**
     * When enabled is false the checks run silently and only the return value reports the outcome.
     */
    private void sendError(Object user, String error, boolean enabled) {
        if (enabled) {
            PlatformUtils.sendError(user, error);
        }
    }

    public boolean checkCHANGE(String address, String username, String uuid) {
        return CheckAddress.checkAddress(address, username, uuid);
    }

    /**
     * Both maps are static, so first-seen addresses are shared by every IPChecker, and nothing
     * here ever removes them.
     */
    static class CheckAddress {
        private static final CustomMap<String, String> addresses_username = new CustomMap<>();
        private static final CustomMap<String, String> addresses_uuid = new CustomMap<>();

        /**
         * The first address seen for a key is stored and never replaced, so later calls return
         * true whenever the address differs from it. With SWITCH_ADDRESS off nothing is recorded.
         */
        private static boolean checkAddress(String address, String value, boolean checkAddressesMap) {
            if ((!((CacheConf.SWITCH_ADDRESS)))) return false;
            CustomMap<String, String> addresses = getAddressesMap(checkAddressesMap);
            if (!(addresses.containsKey(value))) {
                addresses.store(value, address);
                return false;
            }
            return !((addresses.get(value)).equals(address));
        }

        private static CustomMap<String, String> getAddressesMap(boolean checkAddressesMap) {
            return checkAddressesMap ? addresses_username : addresses_uuid;
        }

        /**
         * The username check short-circuits: when it already reports a change, the UUID map is
         * neither consulted nor seeded on that call.
         */
        static boolean checkAddress(String address, String name, String uuid) {
            if ((checkAddress(address, name, true))) return true;
            return (checkAddress(address, uuid, false));
        }
    }

}
