/*
 * Builds inventory menus for browsing blacklisted players and for confirming an unblacklist.
 * open() shows a copy of the blacklist 45 entries per window as player heads with the configured
 * name and lore, with navigation items in the bottom row. It also records each username in the
 * static usernames map by entry index. unban() reads that map to title a nine-slot confirm menu.
 * Both add the viewer to LockMenu's open or unban set. The static checkVersion flag, overwritten
 * by every constructor, chooses the material names.
 */
package bukkit.chronantivpn.hu.menu;

import bukkit.chronantivpn.hu.fetcher.SkinFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import mc.chronantivpn.hu.blacklist.Blacklist;
import mc.chronantivpn.hu.color.ColorUtils;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class BlacklistMenu {

    private final RandomUtils RandomUtils;

    /**
     * A copy of the caller's set that keeps its iteration order, so index-based paging stays
     * stable.
     */
    private final LinkedList<Blacklist> blacklisted;
    private final LinkedHashMap<String, String> skins;

    private static final int MENU_SIZE = 54;
    /**
     * Static, so the most recently constructed menu decides the material names used by all the
     * static helpers.
     */
    private static boolean checkVersion;

    BlacklistMenu(final RandomUtils randomUtils, final LinkedHashSet<Blacklist> blacklisted, final LinkedHashMap<String, String> skins, final boolean versionChecker) {
        this.RandomUtils = randomUtils;
        this.blacklisted = new LinkedList<>(blacklisted);
        this.skins = skins;

        checkVersion = versionChecker;
    }

    BlacklistMenu(final LinkedHashSet<Blacklist> blacklisted, final LinkedHashMap<String, String> skins, final boolean versionChecker) {
        this.RandomUtils = null;

        this.blacklisted = new LinkedList<>(blacklisted);
        this.skins = skins;

        checkVersion = versionChecker;
    }

    BlacklistMenu(final boolean versionChecker) {
        this.RandomUtils = null;

        this.blacklisted = new LinkedList<>();
        this.skins = new LinkedHashMap<>();

        checkVersion = versionChecker;
    }

    /**
     * Shared by all menus. open() fills it keyed by entry index, and unban() reads it back by
     * slot.
     */
    static final HashMap<Integer, String> usernames = new HashMap<>();

    void unban(final Player user, final int slot) {
        final String username = usernames.get(slot);

        // Unblacklist menu
        final Inventory menu = Bukkit.createInventory(
                user,
                9,
                CacheConf.UNBLACKLIST_MENU_NAME.replace("%username%", username)
        );

        // Items
        menu.setItem(2, getColorGlass(
                "STAINED_GLASS_PANE",
                CacheConf.UNBLACKLIST_MENU_UNBLACKLIST_ITEM_NAME.replace("%username%", username),
                1,
                13
        ));

        // Slots 2 and 6 hold the confirm and back panes, which differ only in name and damage
        // value.
        menu.setItem(6, getColorGlass(
                "STAINED_GLASS_PANE",
                CacheConf.UNBLACKLIST_MENU_BACK_ITEM_NAME,
                1,
                14
        ));

        // Open
        user.openInventory(menu);

        // Lock
        if (!LockMenu.unban.contains(user)) {
            LockMenu.unban.add(user);
        }
    }

    /**
     * With checkVersion false, the name gets a LEGACY_ prefix before Material.valueOf. The
     * resulting name must exist in the server's Material enum, or valueOf throws
     * IllegalArgumentException.
     */
    private static ItemStack getColorGlass(final String material, final String itemName, final int number, final int shortNumber) {
        return createItem(
                Material.valueOf(checkVersion ? material : "LEGACY_" + material),
                itemName,
                true,
                number,
                shortNumber
        );
    }

    boolean open(final Player user, final int select, final boolean checkError) {
        // Windows hold 45 entries each. For example, 100 entries give ceil(100 / 45.0) = 3
        // windows, numbered 0 to 2. An empty blacklist gives 0 windows, so every select is out of
        // range.
        final int totalSelect = (int) Math.ceil(blacklisted.size() / 45.0);

        if (select >= 0 && select < totalSelect) {
            final Inventory menu = Bukkit.createInventory(
                    user,
                    MENU_SIZE,
                    CacheConf.BLACKLIST_MENU_NAME.replace("%window%", String.valueOf(select + 1))
            );

            // For select 2 of 100 entries, startIndex is 90 and endIndex is min(135, 100) = 100,
            // so the last window shows 10 heads.
            final int startIndex = select * 45;
            final int endIndex = Math.min(startIndex + 45, blacklisted.size());

            for (int i = startIndex; i < endIndex; i++) {
                final Blacklist blacklist = blacklisted.get(i);

                // Blacklist
                final String username = blacklist.getUsername();
                final String uuid = blacklist.getUuid();
                String addresses = blacklist.getAddresses();
                // An empty address string is shown in the lore as the configured unknown text.
                addresses = addresses.isEmpty() ? CacheConf.UNKNOWN : addresses;
                final String reason = blacklist.getReason();

                usernames.put(i, username);

                // Skull
                final ItemStack skull = getHead(skins.getOrDefault(username, SkinFetcher.defaultSkin()), username);

                // Skull meta
                final ItemMeta meta = skull.getItemMeta();
                meta.setDisplayName(CacheConf.BLACKLIST_MENU_SKULLITEM_NAME.replace("%username%", username));

                final List<String> lore = new ArrayList<>();
                for (final String line : CacheConf.BLACKLIST_MENU_SKULLITEM_LORE) {
                    // Placeholders are filled before color codes are translated, so codes inside
                    // the filled-in values are translated too.
                    lore.add(ColorUtils.getTranslateAlternateColorCodes(line.replace("%username%", username).replace("%uuid%", uuid).replace("%addresses%", addresses).replace("%reason%", reason)));
                }
                meta.setLore(lore);
                skull.setItemMeta(meta);

                // Add skull
                menu.addItem(skull);
            }

            // Arrows
            if (select > 0) {
                // Slot 45 shows the previous arrow only after the first window. Slot 53 shows the
                // next arrow only before the last window. Otherwise each slot gets a filler pane.
                menu.setItem(45, createItem(Material.ARROW, CacheConf.BLACKLIST_MENU_PREVIOUS, false, 0, 0));
            } else {
                menu.setItem(45, getBlackGlass());
            }

            if (select < totalSelect - 1) {
                menu.setItem(53, createItem(Material.ARROW, CacheConf.BLACKLIST_MENU_NEXT, false, 0, 0));
            } else {
                menu.setItem(53, getBlackGlass());
            }

            // Glass
            for (int i = 46; i < 53; i++) {
                // Check is empty
                if (menu.getItem(i) == null) {
                    // Only empty slots from 46 to 52 are filled. addItem takes the first free slot
                    // and a window holds at most 45 entries, so heads stay within slots 0 to 44.
                    menu.setItem(i, getBlackGlass());
                }
            }

            // Open
            user.openInventory(menu);

            // Lock
            if (!LockMenu.open.contains(user)) {
                LockMenu.open.add(user);
            }

            // Returns true only when a window was built and opened. An out-of-range select returns
            // false and sends the not-found message only if checkError is set.
            return true;
        } else if (checkError) {
            RandomUtils.sendUser(user, CacheConf.THE_WINDOW_NOT_FOUND, false);
        }

        return false;
    }

    private ItemStack getBlackGlass() {
        return getColorGlass("STAINED_GLASS_PANE", "§r", 1, 15);
    }

    private static HashMap<String, ItemStack> heads = new HashMap<>();

    private static ItemStack getHead(final String skin, final String username) {
        // Heads are cached by username alone, so the skin argument is used only the first time a
        // name is built.
        if (heads.containsKey(username)) {
            return heads.get(username);
        }

        final ItemStack item = getHead();

        final SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwner(username);

        // The profile gets a random UUID and a textures property holding the skin value. It is
        // then written into the meta's private profile field by reflection.
        final GameProfile newProfile = new GameProfile(UUID.randomUUID(), username);
        newProfile.getProperties().put("textures", new Property("textures", skin, null));
        try {
            final Field field = meta.getClass().getDeclaredField("profile");
            field.setAccessible(true);
            field.set(meta, newProfile);
        } catch (final Exception ex) {
            ConsoleUtils.sendWarn("&cError! &eFailed to set skin: &5" + username);
        }
        item.setItemMeta(meta);

        heads.put(username, item);

        return item;
    }

    private static ItemStack getHead() {
        // With checkVersion true the item is SKULL_ITEM with damage 3; otherwise it is
        // PLAYER_HEAD. Both materials are looked up by name at runtime.
        return checkVersion ? new ItemStack(Material.valueOf("SKULL_ITEM"), 1, (short) 3) : new ItemStack(Material.valueOf("PLAYER_HEAD"), 1);
    }

    private static ItemStack createItem(final Material material, final String name, final boolean checkShort, final int number, final int shortNumber) {
        final ItemStack item;
        if (checkShort) {
            item = new ItemStack(material, number, (short) shortNumber);
        } else {
            item = new ItemStack(material);
        }

        final ItemMeta meta = item.getItemMeta();
        // getItemMeta can return null, for example for AIR, and then the item is returned without
        // a display name.
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }
}
