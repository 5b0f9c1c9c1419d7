/*
 * Drives the clicks and closes of the blacklist inventory menus. Two static player lists mark
 * which stage a player is in: open for the paged list of blacklisted users and unban for the
 * per-user removal view. A list click either changes page or turns the clicked slot into an
 * absolute entry index and opens that entry's removal view. In the removal view the confirm item
 * deletes the username from the SQL database or the userdata file, then the list reopens at page
 * zero. Per-player page numbers and chosen indexes live in the shared static maps, which
 * MenuSelector also touches.
 */
package bukkit.chronantivpn.hu.menu;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.SkinFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import mc.chronantivpn.hu.blacklist.Blacklist;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class LockMenu implements Listener {

    private static final Main main;
    private static final RandomUtils RandomUtils;
    private static final CreateUserdata CreateUserdata;
    private static final SQLDatabase SQLDatabase;
    private static final boolean checkVersion;
    private static final boolean CHECK_INVENTORY_CLOSE;
    static final List<Player> open = new ArrayList<>();
    static final List<Player> unban = new ArrayList<>();
    static final HashMap<Player, Integer> slots;
    static final Map<Player, Integer> userSelects;

    static {
        if ((main = Main.getInstance()) == null || (RandomUtils = main.getRandomUtils()) == null
                || (CreateUserdata = main.getCreateUserdata()) == null
                || (SQLDatabase = main.getSQLDatabase()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("LockMenu class failed to load!");
        }

        // Inventory#close() only exists on newer server versions
        boolean hasCloseMethod;
        try {
            Class.forName("org.bukkit.inventory.Inventory").getMethod("close");
            hasCloseMethod = true;
        } catch (ReflectiveOperationException ex) {
            hasCloseMethod = false;
        }
        CHECK_INVENTORY_CLOSE = hasCloseMethod;

        // Passed to every BlacklistMenu built here, so it matches the flag MenuSelector uses.
        checkVersion = MenuSelector.isValidVersion(main.getServerVersion());

        slots = new HashMap<>();
        userSelects = new HashMap<>();
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        Player user = (Player) event.getPlayer();

        if (open.contains(user)) {
            open.remove(user);
        }
        if (unban.contains(user)) {
            unban.remove(user);
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Player user = (Player) event.getWhoClicked();
        Inventory inv = event.getInventory();
        if (open.contains(user)) {
            // Cancelled before any check, so items can never be taken out of the menu, even when
            // the click hits an empty slot.
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta()) {
                return;
            }

            String itemName = clicked.getItemMeta().getDisplayName();

            int currentSelect = userSelects.getOrDefault(user, 0);

            int slot = event.getSlot();
            // Buttons are told apart by display name against the configured texts, not by slot
            // position.
            if (itemName.equals(CacheConf.BLACKLIST_MENU_PREVIOUS)) {
                // The page index never goes below zero; a Previous click on page 0 does nothing.
                if (currentSelect > 0) {
                    userSelects.put(user, currentSelect - 1);
                    open(user, inv, currentSelect - 1, false);
                }
                return;
            }
            if (itemName.equals(CacheConf.BLACKLIST_MENU_NEXT)) {
                userSelects.put(user, currentSelect + 1);
                open(user, inv, currentSelect + 1, false);
                return;
            }
            // Slots 45 and up are the bottom row, which is not a list entry, so a click there that
            // is no button is ignored.
            if (slot >= 45) {
                return;
            }
            if (RandomUtils.hasPermission(user, "chronantivpn.blacklist.remove")) {
                closeInventory(user, inv);
                // Converts the page-local slot into an index across all pages at 45 entries per
                // page, e.g. slot 3 on page 2 gives 3 + 2 * 45 = 93, the key used in
                // BlacklistMenu.usernames.
                slot += currentSelect * 45;
                new BlacklistMenu(checkVersion).unban(user, slot);
                // Saved so later clicks in the removal view can look up which username was chosen.
                slots.put(user, slot);
            } else {
                RandomUtils.sendUser(user, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", "chronantivpn.blacklist.remove"), false);
            }
        }
        // Checked after the list branch and not as an else, so a click goes through this branch
        // too if the player is in both lists.
        if (unban.contains(user)) {
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta()) {
                return;
            }

            String itemName = clicked.getItemMeta().getDisplayName();

            Integer slot = slots.get(user);
            if (slot != null) {
                String username = BlacklistMenu.usernames.get(slot);
                if (username != null) {
                    // The confirm item's name carries the username, so it is compared after
                    // putting the username into the configured template.
                    if (itemName.equals(CacheConf.UNBLACKLIST_MENU_UNBLACKLIST_ITEM_NAME.replace("%username%", username))) {
                        userdataClear(CreateUserdata.getUserdata(), username, success -> {
                            if (success) {
                                RandomUtils.sendUser(user, CacheConf.MENU_UNBLACKLIST_SUCCESSFULLY.replace("%username%", username), false);
                            } else {
                                RandomUtils.sendUser(user, CacheConf.MENU_UNBLACKLIST_UNSUCCESSFULLY.replace("%username%", username), false);
                            }
                            // The list is reopened with reset, so the page selection goes back to
                            // 0 after removal.
                            open(user, inv, 0, true);
                        }, true);
                    } else if (itemName.equals(CacheConf.UNBLACKLIST_MENU_BACK_ITEM_NAME)) {
                        open(user, inv, 0, true);
                    }
                } else {
                    RandomUtils.sendUser(user, CacheConf.THE_USERNAME_CANNOT_BE_NULL, false);
                    open(user, inv, 0, true);
                }
            } else {
                RandomUtils.sendUser(user, CacheConf.THE_SLOT_CANNOT_BE_NULL, false);
                open(user, inv, 0, true);
            }
        }
    }

    /**
     * Removes through the SQL database unless checkDisconnection reports true, otherwise clears
     * the entry in the given userdata configuration; the consumer gets the outcome.
     */
    private static boolean userdataClear(FileConfiguration conf, String username, Consumer<Boolean> consumer, boolean checkSynchronously) {
        return !SQLDatabase.checkDisconnection() ? SQLDatabase.removeBlacklist(username, consumer, checkSynchronously) : CreateUserdata.userdataClear(conf, username, consumer, checkSynchronously);
    }

    /**
     * Loads the blacklist, then its skins, and only inside the last callback closes the current
     * inventory and builds a fresh BlacklistMenu at page select.
     */
    private static void open(Player user, Inventory inv, int select, boolean reset) {
        getBlacklists(blacklisted -> {
            SkinFetcher.getBlacklistSkins(blacklisted, skins -> {
                closeInventory(user, inv);

                if (!new BlacklistMenu(blacklisted, skins, checkVersion).open(user, select, false)) {
                    return;
                }
            }, true);
        }, true);

        // Runs once getBlacklists has returned, whether or not its callbacks have run yet.
        if (reset) {
            resetUserSelect(user);
        }
    }

    private static void resetUserSelect(Player user) {
        userSelects.put(user, 0);
    }

    private static void closeInventory(Player user, Inventory inv) {
        // Uses Inventory#close() where the server has it, otherwise closes through the player.
        if (CHECK_INVENTORY_CLOSE) {
            inv.close();
        } else {
            user.closeInventory();
        }
    }

    /**
     * Reads from the SQL database unless it is disabled, otherwise from the userdata storage.
     */
    private static boolean getBlacklists(Consumer<LinkedHashSet<Blacklist>> consumer, boolean checkSynchronously) {
        return !SQLDatabase.disableDatabase() ? SQLDatabase.getBlacklists(consumer, checkSynchronously) : CreateUserdata.getBlacklists(consumer, checkSynchronously);
    }
}
