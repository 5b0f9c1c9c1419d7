/*
 * Opens the blacklist browser for a command sender. Folia servers and 1.6 to 1.7 versions get an
 * error message and nothing opens. Otherwise the blacklist is loaded from the database or the
 * userdata file, skins are fetched for it, the sender's stored page in LockMenu is cleared and a
 * BlacklistMenu opens at the requested page. An empty blacklist only sends a message.
 */
package bukkit.chronantivpn.hu.menu;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.SkinFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.util.LinkedHashSet;
import java.util.function.Consumer;

import mc.chronantivpn.hu.blacklist.Blacklist;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MenuSelector {

    private static final Main main;
    private static final RandomUtils RandomUtils;
    private static final CreateUserdata CreateUserdata;
    private static final SQLDatabase SQLDatabase;
    private static final String serverVersion;
    private static final boolean checkFolia;
    private static final boolean checkVersion;

    static {
        if ((main = Main.getInstance()) == null || (RandomUtils = main.getRandomUtils()) == null
                || (CreateUserdata = main.getCreateUserdata()) == null
                || (SQLDatabase = main.getSQLDatabase()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("MenuSelector class failed to load!");
        }

        serverVersion = main.getServerVersion();

        checkFolia = Main.checkFolia();

        checkVersion = isValidVersion(serverVersion);
    }

    public static void open(CommandSender user, int select) {
        if (checkFolia) {
            RandomUtils.sendUser(user, "\u00a7cError! \u00a7cFolia server is not functional!", false);
            return;
        }

        if (main.isValidVersion(serverVersion, "1.6", "1.7")) {
            RandomUtils.sendUser(user, "\u00a7cError! \u00a7cFeature not available in versions 1.6.x - 1.7.x!", false);
            return;
        }

        getBlacklists(blacklisted -> {
            if (blacklisted.isEmpty()) {
                RandomUtils.sendUser(user, CacheConf.USERS_NOT_ON_BLACKLIST, false);
                return;
            }

            SkinFetcher.getBlacklistSkins(blacklisted, skins -> {
                // Clearing the old page index makes LockMenu fall back to page 0 for its Previous
                // and Next math.
                LockMenu.userSelects.remove(user);
                new BlacklistMenu(RandomUtils, blacklisted, skins, checkVersion).open((Player) user, select, true);
            }, true);
        }, true);
    }

    /**
     * Reports whether the server falls in the 1.8 to 1.12 range; the result reaches BlacklistMenu
     * as checkVersion here and in LockMenu.
     */
    static boolean isValidVersion(String currentVersion) {
        return main.isValidVersion(serverVersion, "1.8", "1.9", "1.10", "1.11", "1.12");
    }

    /**
     * Same source choice as in LockMenu: userdata storage when the database is disabled, SQL
     * otherwise.
     */
    private static boolean getBlacklists(Consumer<LinkedHashSet<Blacklist>> consumer, boolean checkSynchronously) {
        return SQLDatabase.disableDatabase() ? CreateUserdata.getBlacklists(consumer, checkSynchronously) : SQLDatabase.getBlacklists(consumer, checkSynchronously);
    }
}
