// Part of the Paper stand-in server (not the real server): the inventory a player has open.
package standin.paper.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class StandInView implements InventoryView {

    private final HumanEntity player;
    private final StandInInventory top;
    private final Inventory bottom;

    public StandInView(HumanEntity player, StandInInventory top, Inventory bottom) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
    }

    public void attach() {
        top.viewers.add(player);
    }

    public void detach() {
        top.viewers.remove(player);
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return top.getTitle();
    }

    @Override
    public void close() {
        player.closeInventory();
    }
}
