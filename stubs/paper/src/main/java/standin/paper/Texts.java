// Part of the Paper stand-in server (not the real server): plain text of adventure components.
package standin.paper;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

public final class Texts {

    private Texts() {
    }

    public static String plain(Component component) {
        if (component == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        append(builder, component);
        return builder.toString();
    }

    private static void append(StringBuilder builder, Component component) {
        if (component instanceof TextComponent) {
            builder.append(((TextComponent) component).content());
        }
        for (Component child : component.children()) {
            append(builder, child);
        }
    }
}
