// Part of the Paper stand-in server (not the real server): the ItemMeta implementation.
package standin.paper.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemMeta implements ItemMeta {

    private String displayName;
    private List<String> lore;

    public static ItemMeta create(Material type) {
        if (type == Material.PLAYER_HEAD || type == Material.LEGACY_SKULL_ITEM) {
            return new StandInSkullMeta();
        }
        return new StandInItemMeta();
    }

    /**
     * Empty here means only that no name and no lore are set, since this stub stores nothing else;
     * real Paper meta also counts enchantments, flags and other data.
     */
    public boolean isEmpty() {
        return displayName == null && lore == null;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
}
