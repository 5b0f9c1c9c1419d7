/*
 * Limits how many distinct player names may be seen from one address, keeping a name list per
 * address in a CustomMap. checkAddressCount is the entry point: it records a name while the
 * address is under CacheConf.MAX_COUNT and reports a refusal once the list is full. The other
 * methods read, clear or format the same lists.
 */
package mc.chronantivpn.hu.checker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CustomMap;

public class AddressLimiterChecker {
    private final CustomMap<String, List<String>> addresses = new CustomMap<>();

    public Set<String> getAddresses() {
        return addresses.keySet();
    }

    private List<String> getNameList(String address) {
        return addresses.getOrDefault(address, new ArrayList<>());
    }

    public int getAddressCount(String address) {
        return getNameList(address).size();
    }

    /**
     * Returns true only when the limiter is on, the list already holds MAX_COUNT or more names,
     * and this name is not among them. With MAX_COUNT 2 and [a, b], c gives true and a gives
     * false.
     */
    public boolean checkAddressCount(String address, String name) {
        if (CacheConf.ADDRESS_LIMITER_CHECK) {
            if (((getAddressCount(address)) >= (CacheConf.MAX_COUNT))) {
                return !(getNameList(address).contains(name));
            } else {
                setAddressCount(address, name);
            }
        }
        return false;
    }

    public boolean checkContainsAddress(String address) {
        return !getNameList(address).isEmpty();
    }

    public void clearAddressCount(String address) {
        if (checkContainsAddress(address)) {
            // The emptied list stays in the map, so getAddresses still includes this address
            // afterwards.
            addresses.get(address).clear();
        }
    }

    public void setAddressCount(String address, String name) {
        List<String> listAddress = getNameList(address);
        if (!listAddress.contains(name)) {
            listAddress.add(name);
            // Storing keeps a list that came back as the empty default under the address. A name
            // already present is never added twice.
            addresses.store(address, listAddress);
        }
    }

    public String getName(String address) {
        List<String> usernames = getNameList(address);
        // Names are joined with colour codes, so [a, b] becomes "§3a§f, §3b§f.", while an empty
        // list gives CacheConf.UNKNOWN.
        return usernames.isEmpty() ? CacheConf.UNKNOWN : "§3" + String.join("§f, §3", usernames) + "§f.";
    }

}
