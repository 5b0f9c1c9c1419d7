// Part of the Paper stand-in server (not the real server): a connected player. Messages to the player are printed
// as "[to Name] text", kicks as "[kick Name] text"; opened inventories are printed with their slots.
package standin.paper;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

import standin.paper.inventory.StandInInventory;
import standin.paper.inventory.StandInView;

public final class StandInPlayer implements Player {

    private final PaperServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final boolean op;
    private final Set<String> permissions;
    private final StandInInventory inventory;
    private final StandInView craftingView;
    private volatile boolean online;
    private StandInView openView;
    private List<String> commands = new ArrayList<>();

    StandInPlayer(PaperServer server, String name, UUID uuid, InetSocketAddress address, boolean op, Set<String> permissions) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.op = op;
        this.permissions = permissions;
        this.inventory = new StandInInventory(this, 36, "Inventory");
        this.craftingView = new StandInView(this, new StandInInventory(this, 9, "Crafting"), inventory);
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    StandInView getCustomView() {
        return openView;
    }

    List<String> getSentCommands() {
        return commands;
    }

    void setSentCommands(List<String> commands) {
        this.commands = commands;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean hasPermission(String permission) {
        // An operator here passes every check; in Bukkit an operator gets only permissions whose
        // default admits operators, and explicitly set values still apply.
        return op || permissions.contains(permission.toLowerCase());
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        if (message != null) {
            Out.lines("[to " + name + "] ", message);
        }
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public void kickPlayer(String message) {
        server.checkMainThread("player kick");
        server.kick(this, message == null ? "" : message);
    }

    @Override
    public void kick(Component message) {
        server.checkMainThread("player kick");
        server.kick(this, Texts.plain(message));
    }

    @Override
    public void chat(String message) {
        server.playerCommand(this, message);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        server.checkMainThread("inventory open");
        if (!online) {
            return null;
        }
        if (openView != null) {
            closeInventory();
        }
        StandInView view = new StandInView(this, (StandInInventory) inventory, this.inventory);
        view.attach();
        openView = view;
        server.printInventory(this, (StandInInventory) inventory);
        return view;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : craftingView;
    }

    @Override
    public void closeInventory() {
        server.checkMainThread("inventory close");
        StandInView view = openView;
        if (view == null) {
            return;
        }
        server.fireInventoryClose(this, view);
        view.detach();
        if (openView == view) {
            openView = null;
        }
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
