package bukkit.chronantivpn.hu.createconf;

import bukkit.chronantivpn.hu.Main;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Configuration lists come back untyped; this keeps only entries of the expected type.
 */
public class FilterList {

    /**
     * Resolved when the class loads, so Main must already be set up before the first call.
     */
    private static final Main main = Main.getInstance();
    private static final CreateConf createConf = main.getCreateConf();

    /**
     * Filters a list of elements and returns a list of elements that match the given class type.
     * If any elements do not match, a warning is logged for each, and the filtered list is saved to the configuration file.
     *
     * @param filePath     The file path of the configuration file.
     * @param conf         The FileConfiguration object representing the configuration file.
     * @param sectionName  The name of the section in the configuration file where the list is located.
     * @param list         The list of elements to filter.
     * @param elementClass The class type of the elements to filter by.
     * @param <Element>    The type of the elements in the list.
     * @return A list of filtered elements that match the given class type.
     */
    public static <Element> List<Element> filterList(String filePath, FileConfiguration conf, String sectionName, List<?> list, Class<Element> elementClass) {

        // A missing section yields an empty list, and nothing is written back.
        if (list == null) {
            return new ArrayList<>();
        }

        List<Element> elementList = new ArrayList<>();
        boolean modified = false;

        Iterator<?> iterator = list.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();

            // isInstance is false for null and checks the exact type, so null entries are dropped,
            // and Integer entries are dropped when Long is expected.
            if (elementClass.isInstance(element)) {
                elementList.add(elementClass.cast(element));
            } else {
                ConsoleUtils.sendWarn("ChronAntiVPN", "&cThe element &5'" + element + "' &cin the section &5'" + sectionName + "' &cis not an instance: &5" + filePath);
                modified = true;
            }
        }

        // The file is saved once, and only when something was dropped. Kept entries keep their
        // order.
        if (modified) {
            conf.set(sectionName, elementList);
            createConf.saveConf(filePath, conf);
        }

        return elementList;
    }
}
