/*
 * Handles the main plugin command. The help permission is needed for anything; no arguments shows
 * the reload help. "reload" on its own, with chronantivpn.reload, reloads the data files and
 * configuration, and anything else reports incorrect usage. The reload work runs as an
 * asynchronous task whose steps stop at the first failure.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import folia.chronantivpn.hu.FoliaPlatformUtils;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class DefaultCommands implements CommandExecutor {
    private final CreateConf createConf;
    private final CreateUserdata createUserdata;
    private final RandomUtils randomUtils;
    private final TaskUtils taskUtils;

    public DefaultCommands(Main main) {
        // All four collaborators are assigned inside the condition; the first null shuts the
        // plugin down and the constructor throws.
        if (main == null || (createUserdata = main.getCreateUserdata()) == null || (createConf = main.getCreateConf()) == null || (randomUtils = main.getRandomUtils()) == null || (taskUtils = main.getTaskUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("DefaultCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] split) {
        String checkPermission = "chronantivpn.help";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission), false);
            return true;
        }

        int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            randomUtils.sendUser(sender, CacheConf.RELOAD_HELP, false);
            return true;
        }

        // Lowercasing lets "RELOAD" match. Extra arguments after it are rejected below as
        // incorrect usage rather than ignored.
        if (split[0].toLowerCase().equals("reload")) {
            checkPermission = "chronantivpn.reload";
            if (randomUtils.hasPermission(sender, checkPermission)) {
                if (checkCommandSize == 1) {
                    handleReloadCommand(sender);
                } else {
                    randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
                }
            } else {
                randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission), false);
            }
            return true;
        }

        randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
        return true;
    }

    private void handleReloadCommand(CommandSender sender) {
        // The steps run in a fixed order: userdata, uuiddata and protection files, then
        // configuration validation, and only then initializeUserdata. A failure reports which step
        // failed and skips the rest, so initializeUserdata never runs on a partial reload.
        boolean submitted = taskUtils.runTaskAsynchronously(() -> {
            if (!createUserdata.reloadUserdata()) {
                randomUtils.sendUser(sender, "&cError! &cFailed to reload the Userdata file!", true);
                return;
            }
            if (!createUserdata.reloadUuiddata()) {
                randomUtils.sendUser(sender, "&cError! &cFailed to reload the Uuiddata file!", true);
                return;
            }
            if (!createUserdata.reloadProtection()) {
                randomUtils.sendUser(sender, "&cError! &cFailed to reload the Protection file!", true);
                return;
            }
            if (!createConf.checkValidConf()) {
                randomUtils.sendUser(sender, "&cError! &cFailed to validate all files!", true);
                return;
            }

            createUserdata.initializeUserdata();
            // The success message includes the platform version reported by FoliaPlatformUtils.
            randomUtils.sendUser(sender, CacheConf.RELOAD_SUCCESSFULLY.replace("%version%", FoliaPlatformUtils.getVersion()), true);
        });

        // A false return means the task was never scheduled, so none of the reload steps ran and
        // the sender is told right away.
        if (!submitted) {
            randomUtils.sendUser(sender, "&cError! &cTask execution failed!", false);
        }
    }
}
