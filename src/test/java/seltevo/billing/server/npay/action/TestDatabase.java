/*
 * These helpers rebuild and query the tests' database and run npay actions. reset drops every
 * table in the current schema, recreates the schema and inserts the module row (with MODULE_CONFIG
 * as its config), its services, one contract and two objects. sql and rows run raw statements
 * through Setup's connection pool. call sends an action through ActionDispatcher and returns the
 * answer's root element, which elements and attributes then search.
 */
package seltevo.billing.server.npay.action;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.ActionDispatcher;
import seltevo.billing.standin.ServerLauncher;

/**
 * The tests' database (settings in src/test/resources/setup.properties): module 1 is npay with
 * services 1..4 (module 2 has service 5), contract 1 with objects 1 and 2.
 */
public final class TestDatabase
{
    /**
     * Newline-separated key=value pairs. Account 2 has a class that cannot be loaded, amount 3 has
     * no mid, and amounts 2 and 1 are declared out of id order. The string is pasted into an SQL
     * literal in reset, so it must not contain a single quote.
     */
    static final String MODULE_CONFIG = "service.set.1.title=Internet\n" + "service.set.1.sids=1,2\n"
            + "service.set.2.title=TV\n" + "service.set.2.sids=3\n"
            + "service.set.3.title=Other\n" + "service.set.3.sids=-{1,2}\n"
            + "module.account.1.class=seltevo.billing.server.npay.bean.KernelAccount\n"
            + "module.account.1.mid=0\n" + "module.account.1.title=Kernel charges\n"
            + "module.account.2.class=no.such.Account\n" + "module.account.2.title=Broken\n"
            + "module.amount.2.class=seltevo.billing.server.npay.bean.IPNModuleAmount\n"
            + "module.amount.2.mid=2\n" + "module.amount.2.title=IPN traffic\n"
            + "module.amount.1.class=seltevo.billing.server.npay.bean.DialUpModuleAmount\n"
            + "module.amount.1.mid=3\n" + "module.amount.1.title=Dial-up time\n"
            + "module.amount.3.class=seltevo.billing.server.npay.bean.DialUpModuleAmount\n"
            + "module.amount.3.title=No module\n";

    /**
     * Only static helpers; no instances.
     */
    private TestDatabase()
    {
    }

    /** Drops every table, then creates the schema with the module, its services and one contract. */
    public static void reset()
        throws Exception
    {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement())
        {
            List<String> tables = new ArrayList<>();
            // DATABASE() restricts the query to the connection's current schema.
            ResultSet rs = st.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema=DATABASE()");
            while (rs.next())
            {
                tables.add(rs.getString(1));
            }
            // The names are collected first because executing DROP on the same Statement would
            // close the open ResultSet.
            for (String table : tables)
            {
                st.execute("DROP TABLE " + table);
            }
            // Recreates the tables before the rows below are inserted.
            ServerLauncher.createSchema();
            st.execute("INSERT INTO module (id, name, title, config) VALUES (1, 'npay', 'npay', '" + MODULE_CONFIG + "')");
            // Services 1 to 4 belong to module 1 and service 5 to module 2, so module 1's full set
            // is 1,2,3,4.
            st.execute("INSERT INTO service (id, mid, title) VALUES (1, 1, 'Internet 100'), (2, 1, 'Internet 200'),"
                    + " (3, 1, 'TV'), (4, 1, 'Router'), (5, 2, 'Traffic')");
            st.execute("INSERT INTO contract (id, title) VALUES (1, 'C-1')");
            st.execute("INSERT INTO object (id, cid, title) VALUES (1, 1, 'Flat'), (2, 1, 'Cottage')");
            ServerLauncher.createSchema();
        }
    }

    /** Runs each statement on the tests' database. */
    public static void sql(String... statements)
        throws Exception
    {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement())
        {
            for (String statement : statements)
            {
                // A failing statement throws, and the statements after it do not run.
                st.execute(statement);
            }
        }
    }

    /** The rows of the query, their columns joined by spaces. */
    public static List<String> rows(String query)
        throws Exception
    {
        List<String> result = new ArrayList<>();
        try (Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement())
        {
            ResultSet rs = st.executeQuery(query);
            while (rs.next())
            {
                List<String> columns = new ArrayList<>();
                // JDBC columns count from 1.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                {
                    columns.add(rs.getString(i));
                }
                // A NULL column is joined as the text "null"; for example, the row (1, NULL) gives
                // "1 null".
                result.add(String.join(" ", columns));
            }
        }
        return result;
    }

    /** Runs the npay action with the name, value pairs as its parameters. */
    static Element call(String action, String... parameters)
    {
        Map<String, String> map = new LinkedHashMap<>();
        // Parameters come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at i + 1.
        for (int i = 0; i < parameters.length; i += 2)
        {
            // LinkedHashMap keeps the given order, and a repeated name keeps its last value.
            map.put(parameters[i], parameters[i + 1]);
        }
        return ActionDispatcher.dispatch("npay", action, map).getDocumentElement();
    }

    static List<Element> elements(Element root, String name)
    {
        List<Element> result = new ArrayList<>();
        // getElementsByTagName searches all descendants in document order, not only the direct
        // children.
        NodeList list = root.getElementsByTagName(name);
        for (int i = 0; i < list.getLength(); i++)
        {
            result.add((Element) list.item(i));
        }
        return result;
    }

    /** The values of one attribute over the named elements. */
    static List<String> attributes(Element root, String name, String attribute)
    {
        List<String> result = new ArrayList<>();
        for (Element element : elements(root, name))
        {
            // A missing attribute gives "" under DOM rules, not null.
            result.add(element.getAttribute(attribute));
        }
        return result;
    }
}
