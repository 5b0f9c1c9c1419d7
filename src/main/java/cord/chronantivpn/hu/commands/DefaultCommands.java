/*
 * Runs the plugin's root command, whose only sub-command is reload, and completes it for senders
 * who may use it. Reload runs on an asynchronous task, reloads the data files in a fixed order and
 * validates the configuration. It re-initialises userdata only after every step succeeds.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.util.ArrayList;
import java.util.List;

import mc.chronantivpn.hu.createconf.CacheConf;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.TabExecutor;

public class DefaultCommands extends Command implements TabExecutor {
	
	private final PluginDescription description;
	private final Boolean online_mode;
	private final CreateConf CreateConf;
	private final CreateUserdata CreateUserdata;
	private final RandomUtils RandomUtils;
	private final TaskUtils TaskUtils;

	public DefaultCommands(
			final Main Main,
			final String command,
			final String... aliases)
	{
		super(
				command,
				null,
				aliases);
		// Every dependency is assigned inside the null check. Any null shuts the plugin down and
		// throws, which also guarantees online_mode can be unboxed safely in the reload task.
		if (
				Main == null ||
				(this.description = Main.DESCRIPTION) == null ||
				(this.online_mode = Main.ONLINE_MODE) == null ||
				(this.CreateUserdata = Main.getCreateUserdata()) == null ||
				(this.CreateConf = Main.getCreateConf()) == null ||
				(this.RandomUtils = Main.getRandomUtils()) == null ||
				(this.TaskUtils = Main.getTaskUtils()) == null)
		{
			ShutdownUtils.shutdown();
			throw new NullPointerException("DefaultCommands class failed to load!");
		}
	}
	
	@Override
	public void execute(
			final CommandSender sender,
			final String[] split)
	{
		// The base permission gates every use, including the help text shown for an empty argument
		// list.
		String checkPermission = "chronantivpn.help";
		if (!this.RandomUtils.hasPermission(sender, checkPermission)) {
			RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
			return;
		}
		int checkCommandSize = split.length;
		if (checkCommandSize == 0) {
			RandomUtils.sendUser(sender, CacheConf.RELOAD_HELP);
			return;
		}
		// Matching is case-insensitive. Any extra argument after reload is rejected instead of
		// ignored.
		if (split[0].equalsIgnoreCase("reload")) {
			checkPermission = "chronantivpn.reload";
			if (RandomUtils.hasPermission(sender, checkPermission)) {
				if (checkCommandSize == 1) this.handleReloadCommand(sender);
				else RandomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
			} else RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
		} else RandomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
	}

	private void handleReloadCommand(
			final CommandSender sender
	) {
		// The steps run in order and stop at the first failure, each with its own message. The
		// Uuiddata file is reloaded only when online_mode is true. A false return means the task
		// could not be scheduled at all.
		if (!this.TaskUtils.runTaskAsynchronously(() -> {
			if (!this.CreateUserdata.reloadUserdata()) RandomUtils.sendUser(sender, "&cError! &cFailed to reload the Userdata file!");
			else if (this.online_mode && !this.CreateUserdata.reloadUuiddata()) RandomUtils.sendUser(sender, "&cError! &cFailed to reload the Uuiddata file!");
			else if (!this.CreateUserdata.reloadProtection()) RandomUtils.sendUser(sender, "&cError! &cFailed to reload the Protection file!");
			else if (!this.CreateConf.checkValidConf()) RandomUtils.sendUser(sender, "&cError! &cFailed to validate all files!");
			else {
				// Runs only after all files reloaded and validated, so userdata is never rebuilt
				// from a half-reloaded state.
				this.CreateUserdata.initializeUserdata();
				RandomUtils.sendUser(sender, CacheConf.RELOAD_SUCCESSFULLY.replace("%version%", this.description.getVersion()));
			}
		})) RandomUtils.sendUser(sender, "&cError! &cTask execution failed!");
	}
	
	@Override
	public Iterable<String> onTabComplete(
			final CommandSender sender,
			final String[] split)
	{
		// Only the first argument is completed, and reload is offered only to holders of
		// chronantivpn.reload.
		if (split.length == 1) {
			List<String> subCommands = new ArrayList<>();
			if (this.RandomUtils.hasPermission(sender, "chronantivpn.reload")) subCommands.add("reload");
			return subCommands;
		}
		return new ArrayList<>();
	}

}
