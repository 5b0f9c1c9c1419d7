// Stand-in for Bukkit's Material (not the real API): only the materials ChronAntiVPN's menus use on 1.21.
package org.bukkit;

public enum Material {
    AIR,
    ARROW,
    PLAYER_HEAD,
    LEGACY_STAINED_GLASS_PANE,
    LEGACY_SKULL_ITEM
}
