// Part of the Paper stand-in server (not the real server): a chest-like inventory with a title.
package standin.paper.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;
    final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        return item == null || item.getType() == Material.AIR ? null : item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        // Each stack goes whole into the first empty slot. Bukkit first tops up partial stacks of
        // a similar item and splits stacks by maximum stack size, so the leftovers returned here
        // can differ.
        for (int i = 0; i < add.length; i++) {
            int free = -1;
            for (int slot = 0; slot < items.length; slot++) {
                if (items[slot] == null) {
                    free = slot;
                    break;
                }
            }
            if (free < 0) {
                leftover.put(i, add[i]);
            } else {
                items[free] = add[i].clone();
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public List<HumanEntity> getViewers() {
        return new ArrayList<>(viewers);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int close() {
        List<HumanEntity> current = new ArrayList<>(viewers);
        for (HumanEntity viewer : current) {
            viewer.closeInventory();
        }
        return current.size();
    }
}
