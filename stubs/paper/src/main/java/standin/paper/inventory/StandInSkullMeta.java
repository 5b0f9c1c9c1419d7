// Part of the Paper stand-in server (not the real server): the SkullMeta implementation; like the server's,
// it keeps the head's game profile in a field named "profile" (which ChronAntiVPN sets by reflection for skins).
package standin.paper.inventory;

import com.mojang.authlib.GameProfile;

import org.bukkit.inventory.meta.SkullMeta;

public class StandInSkullMeta extends StandInItemMeta implements SkullMeta {

    private GameProfile profile;
    private String owner;

    public GameProfile getProfile() {
        return profile;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && owner == null && profile == null;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public boolean hasOwner() {
        return owner != null;
    }

    @Override
    public boolean setOwner(String owner) {
        this.owner = owner;
        return true;
    }

    @Override
    public StandInSkullMeta clone() {
        return (StandInSkullMeta) super.clone();
    }
}
