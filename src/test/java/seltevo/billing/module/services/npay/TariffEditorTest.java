/*
 * Builds a tariff tree of one node per node type straight in mtree_node and opens it in the
 * headless tariff editor. It then selects each row, reads the label and editor fields, and presses
 * OK, which must leave the data as saved. A second tree is then built only through the editor's
 * controls, saved, and charged by the Calculator task for one contract in April 2026. The helpers
 * find components depth-first, and fields relies on the node type combo being the first input in
 * that order.
 */
package seltevo.billing.module.services.npay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static seltevo.billing.server.npay.action.TestDatabase.rows;
import static seltevo.billing.server.npay.action.TestDatabase.sql;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.modules.npay.server.Calculator;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import seltevo.billing.module.tariff.TariffTree;
import seltevo.billing.module.tariff.TariffTreeNode;
import seltevo.billing.server.npay.action.TestDatabase;

/**
 * The tariff editor headless over the module's node types and directories: labels, editors and
 * saved data of every client node, then a tree built in the editor charged by the Calculator task.
 */
class TariffEditorTest
{
    /**
     * Parallel to DATA: node i gets type TYPES[i] and data DATA[i], and is stored with id i+1 and
     * position i.
     */
    private static final String[] TYPES = { "Main", "MonthCalculateMode", "MonthModeCost", "DayCalculateMode", "DayModeCost",
        "YearCalculateMode", "YearModeCost", "QuarterCalculateMode", "YearAddModeCost", "AdvanceCalculateMode", "AccountRange",
        "MonthAddModeCost", "AmountRange", "Option", "Config" };
    /**
     * Key=value lines in the stored form; the Config entry keeps {str_b} inside its value, and the
     * editor shows it expanded to a newline, as the last expected value shows.
     */
    private static final String[] DATA = { "", "sid=1\nmode=month", "cost=300\ntype=1", "sid=2\nmode=day\ntype=1", "cost=10\ntype=0",
        "sid=3\nmode=year", "cost=1200", "sid=4\nmode=quarter", "cost=1000\naccount=1", "sid=1\nmode=advance", "account=1\nfrom=100\nto=500",
        "cost=200\ntype=1\naccount=1", "amount=2\nfrom=0\nto=1000\ntype=2", "option=5\nadd=0\nmode=2", "name=Debt\nconfig=debt.add=5{str_b}debt.mode=1" };

    @Test
    void nodesShowEditAndSaveTheirDataAndAnEditedTreeCharges()
        throws Exception
    {
        TestDatabase.reset();
        sql("INSERT INTO tariff_option (id, title) VALUES (5, 'Turbo'), (6, 'Night')", "INSERT INTO module_tariff_tree VALUES (1, 1, 1)");
        for (int i = 0; i < TYPES.length; i++)
        {
            // Node 1 is the root with parent 0, and every other node hangs directly under it. None
            // of the data contains a single quote, which the quoting of this statement needs.
            sql("INSERT INTO mtree_node VALUES (" + (i + 1) + ", 1, " + (i == 0 ? 0 : 1) + ", " + i + ", '" + TYPES[i] + "', '" + DATA[i] + "')");
        }
        // The third argument selects which tree is loaded; the built tree below uses 2 and is read
        // back with mtree_id=2.
        TariffTree editor = new TariffTree("npay", 1, 1);
        JTree tree = find(editor, JTree.class, 0);
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (int row = 0; row < tree.getRowCount(); row++)
        {
            labels.add(((JLabel)((TariffTreeNode)tree.getPathForRow(row).getLastPathComponent()).getView()).getText());
            tree.setSelectionRow(row);
            // Each input of the open editor gives one value: combos their selected item, text
            // components their text, joined with "|".
            values.add(String.join("|", fields(editor).stream().map(c -> c instanceof JComboBox ? String.valueOf(((JComboBox<?>)c).getSelectedItem())
                : ((JTextComponent)c).getText()).toArray(String[]::new)));
            // OK with the fields untouched must store the same data, which the save and the
            // comparison below check.
            button(editor, "OK").doClick();
        }
        assertEquals(List.of("npay", "Internet 100 помесячный режим снятия", "300 пропорц. периоду",
            "Internet 200 подневной режим снятия до текущего дня", "10 за день", "TV погодовой режим снятия", "Стоимость: 1200",
            "Router поквартальный режим снятия", "Дополнить Kernel charges до 1000 ", "Internet 100 авансовый режим снятия",
            "Если Kernel charges от 100 до 500", "Дополнить Kernel charges до 200 пропорц. периоду", "Если IPN traffic от 0 до 1000 MB",
            "Turbo: = пропорционально количеству", "Debt"), labels);
        assertEquals(List.of("", "Internet 100", "300|пропорц. периоду", "Internet 200|до текущего дня", "10|за день", "TV", "1200", "Router",
            "Kernel charges|1000", "Internet 100", "Kernel charges|100|500", "Kernel charges|200|пропорц. периоду", "IPN traffic|0|1000|MB",
            "Turbo|=|пропорц. количеству", "Debt|debt.add=5\ndebt.mode=1"), values);
        button(editor, "Сохранить").doClick();
        List<String> saved = new ArrayList<>();
        for (int i = 0; i < TYPES.length; i++)
        {
            saved.add(TYPES[i] + new TreeMap<>(ParameterMap.of(DATA[i])));
        }
        // Both sides go through ParameterMap into a TreeMap, so only keys and values are compared,
        // not line order. The stored row splits at its first space, which works because no data
        // contains a space.
        assertEquals(saved, rows("SELECT type, data FROM mtree_node ORDER BY id").stream()
            .map(r -> r.substring(0, r.indexOf(' ')) + new TreeMap<>(ParameterMap.of(r.substring(r.indexOf(' ') + 1)))).collect(Collectors.toList()));

        // April 2026 on plan 2: service 1 from 11.04, 300 x 20/30 plus option 5 (from 16.04) 100 x 15/20: 275; service 2 with the
        // kernel account (service 5) 250 in 100..500: 600 x 250/500 = 300. A node added and removed is not saved.
        sql("UPDATE module SET config=CONCAT(config, 'module.account.1.sids=5')", "INSERT INTO contract_module VALUES (1, 1)",
            "INSERT INTO contract_tariff (cid, tpid, date1) VALUES (1, 2, '2025-01-01')", "INSERT INTO contract_account VALUES (1, 2026, 4, 5, 250)",
            "INSERT INTO npay_service_object_1 (cid, sid, col, date1) VALUES (1, 1, 1, '2026-04-11'), (1, 2, 1, NULL)",
            "INSERT INTO contract_tariff_option (cid, option_id, time_from) VALUES (1, 5, '2026-04-16 00:00:00')");
        TariffTree built = new TariffTree("npay", 1, 2);
        add(built, "MonthCalculateMode", "Internet 100");
        add(built, "MonthModeCost", "300", "пропорц. периоду");
        add(built, "Option", "Turbo", "+", "пропорционально");
        add(built, "MonthModeCost", "100", "безусловно");
        // Row 0 is the root, so the second service goes beside the first rather than inside the
        // first service's chain.
        find(built, JTree.class, 0).setSelectionRow(0);
        add(built, "MonthCalculateMode", "Internet 200");
        add(built, "AccountRange", "Kernel charges", "100", "500");
        add(built, "MonthModeCost", "600", "пропорц. объему");
        add(built, "YearModeCost", "5");
        // Deletes the selected YearModeCost that was just added; the saved types below leave it
        // out.
        button(built, "Удалить").doClick();
        button(built, "Сохранить").doClick();
        assertEquals(List.of("Main", "MonthCalculateMode", "MonthModeCost", "Option", "MonthModeCost", "MonthCalculateMode", "AccountRange",
            "MonthModeCost"), rows("SELECT type FROM mtree_node WHERE mtree_id=2 ORDER BY pos"));

        Calculator task = new Calculator();
        // Noon on 30 April 2026 gives the charge for April; service.set=0 is passed to the task
        // unchanged.
        task.setExecutingTime(new GregorianCalendar(2026, Calendar.APRIL, 30, 12, 0));
        task.initTask(Setup.getSetup(), 0, "mid=1\nservice.set=0");
        task.startTask();
        assertEquals(List.of("1 275.00000", "2 300.00000", "5 250.00000"), rows("SELECT sid, summa FROM contract_account WHERE cid=1 ORDER BY sid"));
    }

    /** A node of the type under the selected one, its editor's fields set to the values (combos by title), stored by OK. */
    private static void add(TariffTree editor, String type, String... values)
    {
        // Picks the node type by its combo item. "Добавить" opens the new node's editor, and the
        // values fill its inputs in order.
        find(editor, JComboBox.class, 0).setSelectedItem(type);
        button(editor, "Добавить").doClick();
        List<Component> fields = fields(editor);
        for (int i = 0; i < values.length; i++)
        {
            if (fields.get(i) instanceof JComboBox)
            {
                JComboBox<?> combo = (JComboBox<?>)fields.get(i);
                for (int j = 0; j < combo.getItemCount(); j++)
                {
                    // Combo values are matched by the item's string form; if titles repeat, the
                    // last match wins, and an unknown title leaves the combo as it was.
                    if (String.valueOf(combo.getItemAt(j)).equals(values[i]))
                    {
                        combo.setSelectedIndex(j);
                    }
                }
            }
            else
            {
                ((JTextComponent)fields.get(i)).setText(values[i]);
            }
        }
        button(editor, "OK").doClick();
    }

    /** The text fields and combos of the open node editor, in order: those after the node types combo. */
    private static List<Component> fields(TariffTree editor)
    {
        List<Component> result = new ArrayList<>();
        collect(editor, Component.class, result);
        // Drops everything that is not an input, and the text editor inside an editable combo,
        // whose parent is the combo itself. subList(1) then skips the node type combo and returns
        // a view of the list.
        result.removeIf(c -> !(c instanceof JComboBox || c instanceof JTextComponent) || c.getParent() instanceof JComboBox);
        return result.subList(1, result.size());
    }

    private static <T extends Component> void collect(Container container, Class<T> type, List<Component> result)
    {
        for (Component component : container.getComponents())
        {
            if (type.isInstance(component))
            {
                result.add(component);
            }
            if (component instanceof Container)
            {
                collect((Container)component, type, result);
            }
        }
    }

    private static <T extends Component> T find(Container container, Class<T> type, int index)
    {
        List<Component> result = new ArrayList<>();
        collect(container, type, result);
        return type.cast(result.get(index));
    }

    private static AbstractButton button(Container container, String text)
    {
        List<Component> buttons = new ArrayList<>();
        collect(container, AbstractButton.class, buttons);
        // The first button whose text matches exactly; orElseThrow throws if none matches.
        return (AbstractButton)buttons.stream().filter(b -> text.equals(((AbstractButton)b).getText())).findFirst().orElseThrow();
    }
}
