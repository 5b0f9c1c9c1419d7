// Stand-in for Bukkit's SkullMeta (not the real API): the owner name of a head.
package org.bukkit.inventory.meta;

public interface SkullMeta extends ItemMeta {

    String getOwner();

    boolean hasOwner();

    boolean setOwner(String owner);

    SkullMeta clone();
}
