/*
 * Filters a list read from a BungeeCord configuration down to elements of one requested type. It
 * warns on the console for each rejected element and saves the cleaned list back to its file when
 * anything was dropped.
 */
package cord.chronantivpn.hu.createconf;

import cord.chronantivpn.hu.Main;

import java.util.ArrayList;
import java.util.List;

import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.config.Configuration;

public class FilterList {
    private static final Main main;
    private static final CreateConf CreateConf;

    static {
        // Resolved once at class load, so Main's instance and its CreateConf must exist before
        // FilterList is first used.
        main = Main.getInstance();
        CreateConf = main.getCreateConf();
    }

    /**
     * Null or empty input gives a fresh empty list and nothing is saved. For example, [1, "a", 2]
     * filtered by Integer returns [1, 2], logs one warning for "a" and rewrites sectionName.
     */
    public static <Element> List<Element> filterList(final String filePath, final Configuration conf, final String sectionName, final List<?> list, final Class<Element> elementClass) {
        if (list == null || list.isEmpty()) return new ArrayList<Element>();

        final List<Element> elementList = new ArrayList<Element>();
        boolean modified = false;
        for (final Object element : list) {
            // A null element fails isInstance, so it is dropped and reported like a mistyped one.
            if (elementClass.isInstance(element)) elementList.add(elementClass.cast(element));
            else {
                ConsoleUtils.sendWarn("ChronAntiVPN",
                        "&cThe element &5'" + element
                        + "' &cin the section &5'" + sectionName + "' &cis not an instance: &5" + filePath);
                modified = true;
            }
        }

            // Write the cleaned list back only if invalid elements were dropped
            if (modified) {
                conf.set(sectionName, elementList);
                CreateConf.saveConf(filePath, conf);
            }

            return elementList;
    }
}
