// Stand-in for Bukkit's ItemMeta (not the real API): display name and lore.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta extends Cloneable {

    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    ItemMeta clone();
}
