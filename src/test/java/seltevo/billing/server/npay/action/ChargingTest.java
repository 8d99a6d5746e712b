package seltevo.billing.server.npay.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltevo.billing.server.npay.action.TestDatabase.call;
import static seltevo.billing.server.npay.action.TestDatabase.sql;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.modules.npay.server.Calculator;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;

/**
 * The charging run (the Calculator task as the launcher runs it) over the tree and contracts of
 * charging.sql, its precalculation, and the actions that recalculate or clear charges. Charges
 * are listed as cid:sid:summa.
 */
class ChargingTest
{
    @BeforeEach
    void setUp()
        throws Exception
    {
        // Every test starts from the reset database plus charging.sql, so charges from one test
        // never reach another.
        TestDatabase.reset();
        String script = new String(ChargingTest.class.getResourceAsStream("/charging.sql").readAllBytes(), StandardCharsets.UTF_8);
        // Comment lines are dropped before splitting, so each script statement must end with ';'
        // at the end of its line; blank pieces, like the text after the last statement, are
        // skipped.
        for (String statement : script.replaceAll("(?m)^--.*$", "").split(";\n"))
        {
            if (!statement.isBlank())
            {
                sql(statement);
            }
        }
    }

    private static Calculator calculator(String config, String time)
        throws Exception
    {
        Calculator task = new Calculator();
        // The executing time is "today" for the run: it sets the month charged and the days
        // counted to today.
        task.setExecutingTime(TimeUtils.convertDateToCalendar(new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(time)));
        // Every run is for module 1; the test's settings follow as further lines.
        task.initTask(Setup.getSetup(), 0, "mid=1\n" + config);
        return task;
    }

    private static Calculator run(String config, String time)
        throws Exception
    {
        Calculator task = calculator(config, time);
        task.startTask();
        return task;
    }

    /** The rows of the query, columns joined by ':', rows by ' '. */
    private static String rows(String query)
        throws Exception
    {
        StringBuilder result = new StringBuilder();
        try (Connection con = Setup.getSetup().getDBConnectionFromPool(); ResultSet rs = con.createStatement().executeQuery(query))
        {
            while (rs.next())
            {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                {
                    // Every column is read as a number, so queries here must return only numeric,
                    // non-NULL columns; stripTrailingZeros prints 300.00000 as 300 and 145.161290
                    // as 145.16129.
                    result.append(i > 1 ? ":" : result.length() > 0 ? " " : "").append(rs.getBigDecimal(i).stripTrailingZeros().toPlainString());
                }
            }
        }
        return result.toString();
    }

    private static String charges(String where)
        throws Exception
    {
        // Sorted by month, then contract and service, so the expected strings list earlier months
        // first.
        return rows("SELECT cid, sid, summa FROM contract_account WHERE " + where + " ORDER BY yy, mm, cid, sid");
    }

    @Test
    void modesChargeTheMonthAndReplaceItsCharges()
        throws Exception
    {
        // April on the 15th. cid 1: month 300 x 20/30 days, day 20 days x 10 x col 2, day to today
        // 15 x 10, year in its start month, advance 10 days x 5, quarter in its first month. cid 2
        // suspended 06-10.04: 25/30 x 300, 25 x 10, wrap 18 on the 5 days 60 x 5/30, 17 not
        // suspended. cid 3: advance to 10.05 20 days x 5, year in another month. cid 5: advance
        // with an end and no start. cid 6 lacks the module and cid 7's service has no price: both
        // are errors, cid 6 is still charged. The stale 1:11 is replaced, another module's 10:99 kept.
        assertTrue(run("service.set=1", "15.04.2026 12:00").isCalcErrors());
        assertEquals("1:11:200 1:12:400 1:13:150 1:14:1200 1:15:50 1:16:900 2:11:250 2:12:250 2:17:300 2:18:10 3:14:0 3:15:100 5:15:0 "
                + "6:11:300 10:99:150", charges("mm=4"));

        run("service.set=1", "31.05.2026 12:00");
        assertEquals("1:11:300 1:13:310 1:14:0 1:15:155 1:16:0 2:11:300 2:12:310 2:17:300 3:14:0 3:15:0 6:11:300", charges("mm=5"));

        // a failure reading the suspensions fails the run, which leaves April's charges as they are
        String april = charges("mm=4");
        // Renaming the table makes reading the suspensions fail; finally restores it even when the
        // run throws, so the comparison below and later tests see the table.
        sql("RENAME TABLE contract_status TO contract_status_off");
        try
        {
            run("service.set=1", "15.04.2026 12:00");
        }
        finally
        {
            sql("RENAME TABLE contract_status_off TO contract_status");
        }
        // Compared with the snapshot, so the failed run must neither delete nor rewrite any April
        // charge.
        assertEquals(april, charges("mm=4"));
    }

    @Test
    void costNodesWriteChargesAndDetails()
        throws Exception
    {
        // Type 4 counts the tariff's days from 11.04: 600 x 20/30. MonthAdd 200 and YearAdd 1200
        // less the kernel account 150. AccountRange 100-300 with type 2: 600 x 150/300. IPN 900 of
        // 1000 MB: 100 x 0.9; from 21.04 800 MB, type 3 takes 80 over 100 x 10/30. Day type 1: 300/30
        // x 10 days. Option from 11.04 over a service to 20.04: 100 x 10/20. Logins on 30.04: 2 x 50;
        // by day 2 x 10 + 1 x 4 + 2 x 16. The Config node's service 10. An AccountRange without an
        // upper limit (cid 4's kernel account 0): type 2 gives 0, type 3 600 x 20/30.
        assertFalse(run("service.set=2\ndetail=0", "30.04.2026 12:00").isCalcErrors());
        assertEquals("4:26:400 4:32:0 4:33:400 10:21:50 10:22:1050 10:23:300 10:24:90 10:25:80 10:27:100 10:28:50 10:29:100 10:30:56 10:31:10 10:99:150",
                charges("mm=4 AND cid>1"));
        // With detail=0 the add-cost details are still written while npay_detail stays empty.
        assertEquals("10:21:200 10:22:1200", rows("SELECT cid, sid, summa FROM npay_add_cost_detail_1_202604 ORDER BY sid"));
        assertEquals("", rows("SELECT cid, sid, summa FROM npay_detail_1_202604"));

        run("service.set=2", "30.04.2026 12:00");
        // With details on, npay_detail holds one row per charge of this module; the other module's
        // sid 99 has none.
        assertEquals(charges("mm=4 AND cid>1 AND sid<99"), rows("SELECT cid, sid, summa FROM npay_detail_1_202604 ORDER BY cid, sid"));

        // a run for group 1 (cid 4) keeps the details and add-costs of cid 10 (group 2)
        Calculator group = calculator("service.set=2", "30.04.2026 12:00");
        group.setGroups(1);
        group.startTask();
        assertEquals(charges("mm=4 AND cid>1 AND sid<99"), rows("SELECT cid, sid, summa FROM npay_detail_1_202604 ORDER BY cid, sid"));
        assertEquals("10:21:200 10:22:1200", rows("SELECT cid, sid, summa FROM npay_add_cost_detail_1_202604 ORDER BY sid"));
    }

    @Test
    void beansReadTheirModulesTablesOfTheMonth()
        throws Exception
    {
        // Kernel, IPN and Call run in the costs test. June: 1000 less the DialUp (200), Phone (300)
        // and Voip (400) accounts; amounts 250 of 1000, 600 s of 20 min, 300 of 1000 times 100;
        // Phone items on 30.06: 2 x 10, with the super contract's 3 x 10; DialUp day amount of 100
        // or more on 2 days x 10.
        run("service.set=3", "30.06.2026 12:00");
        assertEquals("20:41:800 20:42:700 20:43:600 20:44:25 20:45:50 20:46:30 20:47:20 20:49:20 21:48:30", charges("mm=6"));

        // July's Phone and Voip tables cannot be read: their services fail instead of counting zero
        sql("CREATE TABLE log_session_5_202607 (cid INT)", "CREATE TABLE log_session_6_202607 (cid INT)");
        assertTrue(run("service.set=3", "31.07.2026 12:00").isCalcErrors());
        assertEquals("", charges("mm=7 AND sid IN (42, 43, 45, 46)"));
    }

    @Test
    void precalculationGivesChargesAndConfigWithoutWriting()
        throws Exception
    {
        Calculator task = new Calculator();
        // Calendar months count from zero, so this is 30.04.2026.
        task.setExecutingTime(new GregorianCalendar(2026, Calendar.APRIL, 30, 12, 0));
        task.setPreCalc();
        task.initTask(Setup.getSetup(), 0, "mid=1\nservice.set=2");
        task.setCids("10");
        task.startTask();

        // BigDecimal.equals compares scale too, so the sum is stripped before it is compared with
        // 1886.
        assertEquals(new BigDecimal(1886), task.getCostCache().getContractAccounts().get(10).stripTrailingZeros());
        assertEquals(Map.of("debt.add", "5", "debt.mode", "1"), task.getConfigCache().getConfigs(10));
        // A precalculation writes nothing: April keeps the script's charges.
        assertEquals("1:11:999 10:99:150", charges("mm=4"));
    }

    @Test
    void recalculatePayAndClearAccount()
        throws Exception
    {
        // A month at its last day: day to today counts all of April.
        assertEquals("ok", call("RecalculatePay", "mid", "1", "service_set", "1", "cids", "1", "date1", "10.04.2026", "date2", "05.05.2026")
                .getAttribute("status"));
        // The range 10.04 to 05.05 recalculates both April and May of cid 1, listed April first.
        assertEquals("1:11:200 1:12:400 1:13:300 1:14:1200 1:15:50 1:16:900 1:11:300 1:13:310 1:14:0 1:15:155 1:16:0", charges("sid<20"));

        call("RecalculatePay", "mid", "1", "service_set", "2", "contractGroups", "2", "date", "20.04.2026");
        assertEquals("10:31:10", charges("sid IN (26, 31)"));

        assertEquals("message", call("RecalculatePay", "mid", "1", "date", "01.01.2100").getAttribute("status"));
        // The closed period reaches past 15.04, so both actions refuse with a message; finally
        // removes the setting for later tests.
        Setup.getSetup().put("closed.period.date", "30.04.2026");
        try
        {
            assertEquals("message", call("RecalculatePay", "mid", "1", "service_set", "1", "date", "15.04.2026").getAttribute("status"));
            assertEquals("message", call("ClearAccount", "mid", "1", "service_set", "1", "date", "15.04.2026").getAttribute("status"));
        }
        finally
        {
            Setup.getSetup().remove("closed.period.date");
        }

        assertEquals("ok", call("ClearAccount", "mid", "1", "service_set", "1", "cids", "1", "date1", "01.04.2026", "date2", "31.05.2026")
                .getAttribute("status"));
        assertEquals("", charges("sid<20"));
        assertEquals("10:31:10", charges("sid IN (26, 31)"));
    }

    @Test
    void serviceChangesRecalculateTheContract()
        throws Exception
    {
        // 1: each month from the change to now; 17 from 16.04 to 15.05 is 300 x 15/30, 300 x 15/31.
        sql("UPDATE module SET config=CONCAT(config, '\\nrecalculate.on.service.change=1')");
        assertEquals("ok", call("ServiceObjectUpdate", "mid", "1", "cid", "1", "id", "0", "sid", "17", "oid", "0",
                "date1", "16.04.2026", "date2", "15.05.2026").getAttribute("status"));
        assertEquals("1:17:150 1:17:145.16129", charges("sid=17"));
        Calendar now = new GregorianCalendar();
        // Months are numbered as yy*12+mm with mm from 1; Calendar.MONTH counts from 0, hence the
        // +1.
        int month = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        // One charged month for each month from April 2026 to now, inclusive: in June 2026,
        // 2026*12+6 - (2026*12+4) + 1 = 3.
        assertEquals(String.valueOf(month - (2026 * 12 + 4) + 1), rows("SELECT COUNT(DISTINCT yy, mm) FROM contract_account WHERE cid=1 AND sid=11"));

        // 2: the current month only; deleting 1:11 removes it there and leaves May.
        sql("UPDATE module SET config=REPLACE(config, 'change=1', 'change=2')");
        assertEquals("ok", call("ServiceObjectDelete", "mid", "1", "cid", "1", "id", "1").getAttribute("status"));
        assertEquals("", charges("sid=11 AND yy*12+mm=" + month));
        assertEquals("1:11:300", charges("sid=11 AND mm=5"));
    }
}
