// Stand-in for Bukkit's InventoryClickEvent (not the real API): a click on a slot of the open inventory, cancellable.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final int rawSlot;
    private boolean cancel;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    public Inventory getClickedInventory() {
        // A raw slot past the top inventory gives null here; Bukkit returns the player's own
        // inventory below it for such slots.
        return rawSlot >= 0 && rawSlot < getView().getTopInventory().getSize() ? getView().getTopInventory() : null;
    }

    public int getSlot() {
        return rawSlot;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(rawSlot);
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
