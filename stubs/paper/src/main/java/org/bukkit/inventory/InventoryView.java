// Stand-in for Bukkit's InventoryView (not the real API): the inventory a player has open, with its title.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();

    void close();
}
