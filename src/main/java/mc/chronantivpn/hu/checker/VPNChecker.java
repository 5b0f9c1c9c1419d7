/*
 * Answers yes/no questions used in screening by name, address, country and lookup result. Its
 * methods check whether a name or address is on the exception lists, whether a country code fails
 * the configured whitelist or blacklist mode, whether a lookup result lacks a whitelisted VPN type
 * or proxy value, and whether a profile's country code differs from the first one recorded. Lists
 * and modes are read from static CacheConf fields on every call. Lookup results are read through
 * the JsonFetcher given at construction, and country-change tracking is kept in static maps shared
 * by all instances.
 */
package mc.chronantivpn.hu.checker;

import java.util.List;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.libs.com.google.gson.JsonObject;
import mc.chronantivpn.hu.utils.CustomMap;
import mc.chronantivpn.hu.utils.ShutdownUtils;

public class VPNChecker {

    private final JsonFetcher jsonFetcher;

    /**
     * The field is assigned before the null check, but a null fetcher still triggers
     * ShutdownUtils.shutdown() and then an exception, so no usable instance is returned.
     */
    public VPNChecker(JsonFetcher jsonFetcher) {
        this.jsonFetcher = jsonFetcher;

        if (this.jsonFetcher == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("VPNChecker class failed to load!");
        }
    }

    public List<String> getUsernamesException() {
        return CacheConf.USERNAME_EXCEPTION;
    }

    public boolean checkUsernamesException(String name) {
        return getUsernamesException().contains(name);
    }

    public List<String> getAddressesException() {
        return CacheConf.EXCEPTION;
    }

    public boolean checkAddressesException(String address) {
        return getAddressesException().contains(address);
    }

    public List<String> getIsoCodeWhitelist() {
        return CacheConf.ISOCODE;
    }

    /**
     * Returns true when the code fails the mode: under WHITELIST when it is absent from the list,
     * under BLACKLIST when it is present, and false for any other mode value.
     */
    public boolean checkCOUNTRY(String isocode) {
        switch (CacheConf.ISOCODE_CHECK) {
            case "WHITELIST":
                return !this.getIsoCodeWhitelist().contains(isocode);
            case "BLACKLIST":
                return this.getIsoCodeWhitelist().contains(isocode);
        }
        return false;
    }

    /**
     * Reads the "type" text from the entry for this address. Any whitelist value that checkResult
     * matches gives false; an empty whitelist gives true.
     */
    public boolean checkUseVPN(JsonObject jsonObject, String ipaddress) {
        String type = this.jsonFetcher.getTextResult(this.jsonFetcher.getJsonResult(jsonObject, ipaddress), "type");

        for (String value : CacheConf.ANTIVPN_WHITELIST) {
            if (this.jsonFetcher.checkResult(type, value, true)) {
                return false;
            }
        }
        return true;
    }

    public boolean checkUsePROXY(JsonObject jsonObject, String ipaddress) {
        String proxy = this.jsonFetcher.getTextResult(this.jsonFetcher.getJsonResult(jsonObject, ipaddress), "proxy");

        for (String value : CacheConf.ANTIPROXY_WHITELIST) {
            if (this.jsonFetcher.checkResult(proxy, value, true)) {
                return false;
            }
        }
        return true;
    }

    public String getIsoCode(JsonObject jsonObject) {
        return this.jsonFetcher.getTextResult(jsonObject, "isocode");
    }

    public boolean checkCHANGE(String isocode, String username, String uuid) {
        return CheckIsoCode.checkIsoCode(isocode, username, uuid);
    }

    /**
     * Remembers the first country code seen for each username and each uuid, in separate maps.
     */
    static class CheckIsoCode {

        private static final CustomMap<String, String> isocodes_username = new CustomMap<>();
        private static final CustomMap<String, String> isocodes_uuid = new CustomMap<>();

        /**
         * When the feature is off, returns false and stores nothing. A first sighting stores the
         * code and returns false. Example: "HU" for alice is stored, then a later "DE" returns
         * true.
         */
        private static boolean checkIsoCode(String isocode, String profile, boolean checkIsocodeMap) {
            if (!CacheConf.SWITCH_ISOCODE) return false;

            CustomMap<String, String> isocodes = getIsoCodesMap(checkIsocodeMap);
            if (!isocodes.containsKey(profile)) {
                isocodes.store(profile, isocode);
                return false;
            }
            return !isocodes.get(profile).equals(isocode);
        }

        private static CustomMap<String, String> getIsoCodesMap(boolean checkIsocodeMap) {
            return checkIsocodeMap ? isocodes_username : isocodes_uuid;
        }

        /**
         * Because || short-circuits, a change detected by username skips the uuid map, so a
         * first-seen uuid is not stored on that call.
         */
        static boolean checkIsoCode(String isocode, String username, String uuid) {
            return checkIsoCode(isocode, username, true) || checkIsoCode(isocode, uuid, false);
        }
    }
}
