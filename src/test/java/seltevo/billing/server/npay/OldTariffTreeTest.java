/*
 * Writes a fixed tree of the deprecated node classes into mtree_node as tree 8 and runs reset and
 * calculate requests over it through ServerLauncher.runOldTree. The test checks only the accepted
 * flag and the response map of each request. run fills in the 15.04.2026 date, so every request
 * falls inside the root's 2026 period unless it names a 2027 date, and then nothing is accepted.
 */
package seltevo.billing.server.npay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.npay.action.TestDatabase;
import seltevo.billing.standin.ServerLauncher;

/**
 * The deprecated nodes of the old tariff engine over a stored tree, run as the launcher's oldtree command runs them.
 */
class OldTariffTreeTest
{
    /** id, parent, node class in this package, data. */
    private static final String[][] TREE = {
            {"1", "0", "GlobalPeriod", "date1=01.01.2026\ndate2=31.12.2026"},
            {"2", "1", "CalculateMode", "sid=1\nmode=day\ntype=2"},
            {"3", "1", "CalculateMode", "sid=1\nmode=month\ntype=1"},
            {"4", "3", "AmountRange", "amount=1\ntype=1\nfrom=0\nto=100"},
            {"5", "4", "MonthModeCost", "cost=300\ntype=2"},
            {"6", "3", "AmountRange", "amount=1\ntype=1\nfrom=100\nto=0"},
            {"7", "6", "MonthModeCost", "cost=300\ntype=0"},
            {"8", "3", "AmountRange", "amount=2\nfrom=0\nto=1000"},
            {"9", "8", "MonthModeCost", "cost=300\ntype=3"},
            {"10", "3", "MonthModeCost", "cost=300\ntype=1"},
            {"11", "1", "CalculateMode", "sid=1\nmode=year"},
            {"12", "11", "YearModeCost", "cost=9999"},
            {"13", "1", "CalculateMode", "sid=2"},
            {"14", "13", "DayModeCost", "cost=10.5\ntype=1"},
            {"15", "1", "CalculateMode", "sid=3"},
            {"16", "15", "YearModeCost", "cost=1200"},
            {"17", "1", "CalculateMode", "sid=4\nmode=month"},
            {"18", "17", "MonthAddModeCost", "account=1\ncost=300\ntype=1"},
            {"19", "17", "AccountRange", "account=2\nfrom=0\nto=1000"},
            {"20", "19", "MonthModeCost", "cost=500\ntype=2"},
            {"21", "1", "CalculateMode", "sid=5\nmode=year"},
            {"22", "21", "YearAddModeCost", "account=4\ncost=1200"},
            {"23", "1", "CalculateMode", "sid=6\nmode=month"},
            {"24", "23", "AccountRange", "account=5\nfrom=10\nto=0.00"},
            {"25", "24", "MonthModeCost", "cost=77\ntype=0"},
            {"26", "23", "AccountRange", "account=5\nfrom=10\nto=0"},
            {"27", "26", "MonthModeCost", "cost=66\ntype=0"},
            {"28", "1", "CalculateMode", "sid=7\nmode=month"},
            {"29", "28", "AccountRange", "account=6\nfrom=10\nto=0"},
            {"30", "29", "MonthModeCost", "cost=50\ntype=2"}};

    @Test
    void resetAndCalculateGiveTheModesSetsAndCosts()
        throws Exception
    {
        TestDatabase.reset();
        // Each node's position is its index in TREE, and its type is the full class name built
        // from the short name plus the TariffTreeNode suffix.
        try (Connection con = Setup.getSetup().getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement("INSERT INTO mtree_node (id, mtree_id, parent_node, pos, type, data) VALUES (?, 8, ?, ?, ?, ?)"))
        {
            for (int i = 0; i < TREE.length; i++)
            {
                ps.setInt(1, Integer.parseInt(TREE[i][0]));
                ps.setInt(2, Integer.parseInt(TREE[i][1]));
                ps.setInt(3, i);
                ps.setString(4, "seltevo.billing.server.npay." + TREE[i][2] + "TariffTreeNode");
                ps.setString(5, TREE[i][3]);
                ps.executeUpdate();
            }
        }

        // Of service 1's three modes, reset reports the month one. Its amount ranges use amounts
        // 1, 1 and 2, which appear as the set [1, 2].
        assertEquals("accepted: false {calc_mode=month, calc_type=1, amount_set=[1, 2]}", run("reset", "sid=1"));
        assertEquals("accepted: false {calc_mode=month, calc_type=0, account_set=[1, 2]}", run("reset", "sid=4"));
        assertEquals("accepted: false {calc_mode=year, calc_type=0, account_set=[4]}", run("reset", "sid=5"));
        assertEquals("accepted: false {}", run("reset", "sid=1", "date=01.01.2027"));

        assertEquals("accepted: true {cost=150.0}", run("calculate", "sid=1", "amount_1=51200"));
        assertEquals("accepted: true {cost=300.0}", run("calculate", "sid=1", "amount_1=204800"));
        // Amount 2 at 600 falls in node 8's range of 0 to 1000, and type 3 charges 300 x 600/1000
        // = 180. The 10 of 30 days do not enter into it.
        assertEquals("accepted: true {cost=180.0}", run("calculate", "sid=1", "amount_2=600", "month_days=30", "period_days=10"));
        // With no amounts given, node 10's type 1 charges by period: 300 x 10/30 = 100.
        assertEquals("accepted: true {cost=100.0}", run("calculate", "sid=1", "month_days=30", "period_days=10"));
        assertEquals("accepted: true {cost=10.5, cost_type=1}", run("calculate", "sid=2"));
        assertEquals("accepted: true {cost=1200.0}", run("calculate", "sid=3"));
        // The top-up target is 300 x 10/30 = 100, and the account already holds 40, so cost is 100
        // - 40 = 60.
        assertEquals("accepted: true {add_cost=100.0, cost=60.0}", run("calculate", "sid=4", "account_1=40", "month_days=30", "period_days=10"));
        // Account 2 at 250 in node 19's range of 0 to 1000, with type 2: 500 x 250/1000 = 125.
        assertEquals("accepted: true {cost=125.0}", run("calculate", "sid=4", "account_2=250"));
        assertEquals("accepted: true {cost=77.0}", run("calculate", "sid=6", "account_5=25"));
        assertEquals("accepted: true {cost=0.0}", run("calculate", "sid=7", "account_6=25"));
        // Year top-up: the target is 1200 and the account holds 500, so cost is 700.
        assertEquals("accepted: true {add_cost=1200.0, cost=700.0}", run("calculate", "sid=5", "account_4=500"));
        assertEquals("accepted: false {}", run("calculate", "sid=3", "date=01.01.2027"));
    }

    /** The accepted flag and the response of one request over tree 8, dated 15.04.2026 unless a date is given. */
    private static String run(String action, String... parameters)
        throws Exception
    {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("date", "15.04.2026");
        for (String parameter : parameters)
        {
            // Splits at the first '=', so a value may itself contain '='; a given date replaces
            // the default in place.
            map.put(parameter.substring(0, parameter.indexOf('=')), parameter.substring(parameter.indexOf('=') + 1));
        }
        String[] lines = ServerLauncher.runOldTree(8, action, map).toString().split("\n");
        return lines[0] + " " + lines[2].substring("response: ".length());
    }
}
