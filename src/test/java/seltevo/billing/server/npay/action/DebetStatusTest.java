package seltevo.billing.server.npay.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static seltevo.billing.server.npay.action.TestDatabase.sql;

import java.math.BigDecimal;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWebMessagesEvent;
import ru.seltevo.bgbilling.modules.npay.server.bean.event.DebetStatusManageAfterOpen;
import ru.seltevo.bgbilling.modules.npay.server.bean.event.DebetStatusManageOpenGetAdditionalCharge;
import ru.seltevo.bgbilling.modules.npay.server.task.DebetStatusManageLocker;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.util.MailMsg;
import seltevo.billing.standin.ContractCommands;

/**
 * Debt status: the locker task as the launcher runs it, and unlocking and the sum to open through
 * the events as the launcher's event command publishes them. Service 1 costs 300 a month in plan
 * 1 (contract 6 has plan 2); contracts are in debit mode, group bit 1, with service 1 and
 * payments of long ago, unless the row says otherwise.
 */
class DebetStatusTest
{
    /**
     * ${status} is replaced by the sum needed to open the contract.
     */
    private static final String CONFIG = TestDatabase.MODULE_CONFIG + "debet.npay.service.set=1\nweb.message.contract.open.summ=Open: ${status}\n";
    /**
     * Static, filled by the listener added once for the class; cleared before each test.
     */
    private static final List<Integer> opened = new ArrayList<>();

    @BeforeAll
    static void listen()
    {
        // Records the opened contracts in order.
        EventProcessor.getInstance().addListener((e, ctx) -> opened.add(e.getContractId()), DebetStatusManageAfterOpen.class);
        // cid 20 gets 50 added to its sum, cid 21 has it replaced by 7
        EventProcessor.getInstance().addListener((e, ctx) -> {
            // Contracts below 20 keep the computed sum.
            if (e.getContractId() >= 20)
            {
                e.setSumma(new BigDecimal(e.getContractId() == 20 ? 50 : 7));
                e.setMode(e.getContractId() == 20 ? DebetStatusManageOpenGetAdditionalCharge.MODE_ADD : DebetStatusManageOpenGetAdditionalCharge.MODE_REPLACE);
            }
        }, DebetStatusManageOpenGetAdditionalCharge.class);
    }

    @BeforeEach
    void setUp()
        throws Exception
    {
        TestDatabase.reset();
        opened.clear();
        // The reset's contracts are removed so only the ones added here exist. Plans 1 and 2 get
        // the same tree: service 1 at 300 a month.
        sql("DELETE FROM contract", "INSERT INTO module_tariff_tree (id, tpid, mid) VALUES (1, 1, 1), (2, 2, 1)",
                "INSERT INTO mtree_node (id, mtree_id, parent_node, pos, type, data) VALUES (1, 1, 0, 0, 'Main', ''),"
                        + " (2, 1, 1, 0, 'MonthCalculateMode', 'sid=1\\nmode=month'), (3, 1, 2, 0, 'MonthModeCost', 'cost=300\\ntype=0'),"
                        + " (4, 2, 0, 0, 'Main', ''), (5, 2, 4, 0, 'MonthCalculateMode', 'sid=1\\nmode=month'), (6, 2, 5, 0, 'MonthModeCost', 'cost=300\\ntype=0')");
    }

    /** Adds contracts: id, payment, and the other columns as "column=value, ...". */
    private static void contract(int id, int payment, String columns)
        throws Exception
    {
        // Defaults first, then the given columns override them: mode 1 is debit, gr 2 is group bit
        // 1, gr 4 is bit 2. The payment and the service date from 2000, long before any tested
        // month.
        sql("INSERT INTO contract (id, title, mode, gr) VALUES (" + id + ", 'C-" + id + "', 1, 2)", "UPDATE contract SET " + columns + " WHERE id=" + id,
                "INSERT INTO contract_module (cid, mid) VALUES (" + id + ", 1)", "INSERT INTO contract_tariff (cid, tpid, date1) VALUES (" + id + ", "
                        + (id == 6 ? 2 : 1) + ", '2000-01-01')", "INSERT INTO contract_payment (cid, dt, summa) VALUES (" + id + ", '2000-01-01', " + payment + ")",
                "INSERT INTO npay_service_object_1 (cid, sid, oid, emid, eid, date1, date2, comment) VALUES (" + id + ", 1, 0, 0, 0, '2000-01-01', NULL, '')");
    }

    private static String rows(String query)
        throws Exception
    {
        List<String> result = new ArrayList<>();
        try (Connection con = Setup.getSetup().getDBConnectionFromPool(); ResultSet rs = con.createStatement().executeQuery(query))
        {
            while (rs.next())
            {
                result.add(rs.getString(1) + ":" + rs.getString(2));
            }
        }
        return String.join(" ", result);
    }

    private static void config(String settings)
        throws Exception
    {
        // Replaces the whole module config, so no setting carries over from an earlier call.
        sql("UPDATE module SET config='" + CONFIG + settings + "'");
    }

    private static void lock(String taskConfig)
    {
        DebetStatusManageLocker task = new DebetStatusManageLocker();
        task.initTask(Setup.getSetup(), 0, "mid=1\n" + taskConfig);
        task.startTask();
    }

    private static void publish(String event, int cid)
        throws Exception
    {
        ContractCommands.publish(event, new HashMap<>(Map.of("cid", String.valueOf(cid))));
    }

    /** The web messages of the contract: the sum needed to open it, if any. */
    private static List<String> messages(int cid)
        throws Exception
    {
        return ((ContractWebMessagesEvent) ContractCommands.publish("ContractWebMessagesEvent", new HashMap<>(Map.of("cid", String.valueOf(cid)))))
                .getMessages();
    }

    @Test
    void lockerLocksContractsShortOfTheMonthsCharges()
        throws Exception
    {
        LocalDate now = LocalDate.now();
        // 1 has enough, 2 not, 3 has the limit -150, 4 is charged already, 5 is in group bit 2, 6
        // has plan 2, 7 is in credit mode. Super 10 pays for its dependent 11 (charged 100 long
        // ago): 550 for 600. 12 is not active, its dependent 13 has 200 for 300.
        contract(1, 400, "mode=1");
        contract(2, 200, "mode=1");
        contract(3, 200, "closesumma=-150");
        contract(4, 100, "mode=1");
        contract(5, 0, "gr=4");
        contract(6, 0, "mode=1");
        contract(7, 0, "mode=0");
        contract(10, 650, "scid=-1, sub_list='11'");
        contract(11, 0, "scid=10, closesumma=300");
        contract(12, 200, "scid=-1, sub_list='13', status=4");
        contract(13, 0, "scid=12");
        sql("INSERT INTO contract_account (cid, yy, mm, sid, summa) VALUES (4, " + now.getYear() + ", " + now.getMonthValue() + ", 1, 300),"
                + " (11, 2000, 1, 1, 100)");
        String query = "SELECT id, status FROM contract ORDER BY id";

        config("debet.npay.status.manage=0");
        // With manage=0 the run locks nothing.
        lock("");
        assertEquals("1:0 2:0 3:0 4:0 5:0 6:0 7:0 10:0 11:0 12:4 13:0", rows(query));

        // 11 would be locked too, but its super contract is locked in the same run; the report
        // of the locked contracts is mailed
        config("debet.npay.status.manage=1\ndebet.npay.status.manage.groups=1\ndebet.npay.status.manage.tariff.ids=1\n"
                + "debet.npay.processDependentSub=1");
        StringWriter mail = new StringWriter();
        // Captures MailMsg's log, which holds the mailed report; the appender is removed right
        // after so later tests do not write into it.
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), mail);
        Logger.getLogger(MailMsg.class).addAppender(appender);
        lock("email=admin@localhost");
        Logger.getLogger(MailMsg.class).removeAppender(appender);
        // 2 has 200 for 300; 10 has 650 less the 100 charged to 11, so 550 for 600; 13 relies on
        // its super contract's 200; 3 reaches 350 with its limit.
        assertEquals("1:0 2:3 3:0 4:0 5:0 6:0 7:0 10:3 11:0 12:4 13:3", rows(query));
        // The report ends with an empty line, and the layout adds the line separator after it.
        assertEquals("Mail to admin@localhost: Договоры, заблокированные по недостатку средств\nC-2\nC-10\nC-13\n" + System.lineSeparator(),
                mail.toString());
        // The lock starts today, has no end date, and carries the reason.
        assertEquals("2:3 " + now + " null Недостаток средств для начисления абонплаты",
                rows("SELECT cid, CONCAT_WS(' ', status, date1, IFNULL(date2, 'null'), comment) FROM contract_status WHERE cid=2"));

        // without the check 4 is locked; the rule gives status 5; without the dependent pass 11 stays
        config("debet.npay.status.manage=1\ndebet.npay.status.rule=0:5");
        lock("check.account.changed=false");
        // Without the group and plan filters, 5 and 6 are locked as well, with the rule's status
        // 5.
        assertEquals("1:0 2:3 3:0 4:5 5:5 6:5 7:0 10:3 11:0 12:4 13:3", rows(query));
        config("debet.npay.status.manage=1\ndebet.npay.processDependentSub=1");
        lock("");
        assertEquals("1:0 2:3 3:0 4:5 5:5 6:5 7:0 10:3 11:3 12:4 13:3", rows(query));
    }

    @Test
    void unlockingAndTheSumToOpen()
        throws Exception
    {
        // Locked contracts: 2 has 200 for 300, 3 none, super 10 none for itself and 11, 20 and 21
        // have 100 (the listener adds 50 / replaces by 7), 22 is in group bit 2.
        for (int cid : new int[] { 2, 3, 10, 11, 20, 21, 22 })
        {
            contract(cid, cid == 2 ? 200 : cid >= 20 ? 100 : 0, "status=3" + (cid == 10 ? ", scid=-1, sub_list='11'" : cid == 11 ? ", scid=10" : "")
                    + (cid == 22 ? ", gr=4" : ""));
            sql("INSERT INTO contract_status (cid, status, date1) VALUES (" + cid + ", 3, '2000-01-01')");
        }
        config("debet.npay.status.manage=1\ndebet.npay.status.manage.groups=1\ndebet.npay.unlock.balance.limit=350");
        // 300 less 200 = 100; for 20, 300 - 100 + 50 = 250; for 21 the sum is replaced by 7; for
        // 11, 300 for itself and 300 for 10; 22 is outside the managed groups.
        assertEquals(List.of("Open: 100.00"), messages(2));
        assertEquals(List.of("Open: 250.00"), messages(20));
        assertEquals(List.of("Open: 7.00"), messages(21));
        assertEquals(List.of("Open: 600.00"), messages(11));
        assertEquals(List.of(), messages(22));

        // 2 has enough with 300, but the unlock balance limit of 350 holds it back until it has 400
        sql("INSERT INTO contract_payment (cid, dt, summa) VALUES (2, '2000-01-01', 100)");
        publish("ContractBalanceChangedEvent", 2);
        // 300 covers the month, but it is still below the 350 limit.
        assertEquals("2:3", rows("SELECT id, status FROM contract WHERE id=2"));
        sql("INSERT INTO contract_payment (cid, dt, summa) VALUES (2, '2000-01-01', 100)");
        publish("ContractBalanceChangedEvent", 2);
        LocalDate now = LocalDate.now();
        // The lock is ended yesterday and an open status 0 row follows.
        assertEquals("3:" + now.minusDays(1) + " 0:null", rows("SELECT status, IFNULL(date2, 'null') FROM contract_status WHERE cid=2 ORDER BY id"));
        // Opening charges the current month.
        assertEquals("2:300.00000", rows("SELECT cid, summa FROM contract_account WHERE cid=2 AND yy=" + now.getYear() + " AND mm=" + now.getMonthValue()));
        assertEquals(List.of(), messages(2));

        // a limit of -300 opens 3; 11 with 600 on its super contract opens alone, then 10 with
        // the 300 left
        config("debet.npay.status.manage=1\ndebet.npay.processDependentSub=1");
        // With a limit of -300, contract 3 covers the 300 with a zero balance.
        sql("UPDATE contract SET closesumma=-300 WHERE id=3", "INSERT INTO contract_payment (cid, dt, summa) VALUES (10, '2000-01-01', 600)");
        publish("SystemLimitChangedEvent", 3);
        publish("ContractBalanceChangedEvent", 11);
        // Publish order: 2 above, then 3, then 11 before its super contract 10.
        assertEquals(List.of(2, 3, 11, 10), opened);
        assertEquals("2:0 3:0 10:0 11:0 20:3 21:3 22:3", rows("SELECT id, status FROM contract ORDER BY id"));

        config("debet.npay.status.manage=0");
        // With manage off, no sum to open is shown.
        assertEquals(List.of(), messages(20));
    }
}
