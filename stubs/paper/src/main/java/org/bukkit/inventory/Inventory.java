// Stand-in for Bukkit/Paper's Inventory (not the real API): only what ChronAntiVPN calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;

public interface Inventory {

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    List<HumanEntity> getViewers();

    InventoryHolder getHolder();

    int close();
}
