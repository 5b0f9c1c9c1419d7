// Stand-in for Bukkit's HumanEntity (not the real API): the inventory members ChronAntiVPN calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends CommandSender, InventoryHolder {

    UUID getUniqueId();

    InventoryView openInventory(Inventory inventory);

    InventoryView getOpenInventory();

    void closeInventory();
}
