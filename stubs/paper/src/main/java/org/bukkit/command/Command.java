// Stand-in for Bukkit's Command (not the real API): name, aliases and execution.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {

    private final String name;
    private List<String> aliases;
    private String description = "";
    private String usage = "";
    private String permission;
    private String permissionMessage;

    /**
     * The usage starts empty here; Bukkit's one-argument Command constructor starts it as "/"
     * followed by the name.
     */
    protected Command(String name) {
        this.name = name;
        this.aliases = new ArrayList<>();
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** By default the names of online players that begin with the last argument, as Bukkit does. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> names = new ArrayList<>();
        if (args.length == 0) {
            return names;
        }
        String last = args[args.length - 1].toLowerCase();
        // Every online player is matched here; Bukkit leaves out the players that a player sender
        // cannot see.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(last)) {
                names.add(player.getName());
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        for (String p : permission.split(";")) {
            if (target.hasPermission(p)) {
                return true;
            }
        }
        return false;
    }

    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) {
            return true;
        }
        if (permissionMessage == null) {
            target.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is a mistake.");
        } else if (!permissionMessage.isEmpty()) {
            for (String line : permissionMessage.replace("<permission>", permission).split("\n")) {
                target.sendMessage(line);
            }
        }
        return false;
    }

    public String getPermissionMessage() {
        return permissionMessage;
    }

    public Command setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getUsage() {
        return usage;
    }

    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
