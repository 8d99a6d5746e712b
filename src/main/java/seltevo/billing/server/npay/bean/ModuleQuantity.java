package seltevo.billing.server.npay.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Period;

/**
 * The periods in which a contract holds items (logins, numbers) in another module
 * (module.quantity.* settings); a service is charged once for each item active on a day.
 */
public abstract class ModuleQuantity
{
    private int id;
    private int mid;
    /**
     * Unlike ModuleAccount and ModuleAmount, the ids arrive here already parsed into a list.
     */
    private List<Integer> sids;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getMid()
    {
        return mid;
    }

    public void setMid(int mid)
    {
        this.mid = mid;
    }

    public List<Integer> getSids()
    {
        return sids;
    }

    public void setSids(List<Integer> sids)
    {
        this.sids = sids;
    }

    public abstract List<Period> getPeriodQuantity(Connection con, int cid, Calendar from, Calendar to);

    /**
     * The contract's periods (date1, date2) in the table that overlap from..to, null dates being
     * open ends; the condition, when given, is appended to the query. A missing table gives none.
     */
    protected List<Period> getPeriodsFromTable(Connection con, String tableName, int cid, Calendar from, Calendar to,
            String condition)
    {
        List<Period> result = new ArrayList<Period>();
        try
        {
            // When the table is missing, the result is an empty list and no query is run.
            if (ServerUtils.tableExists(con, tableName))
            {
                // A row overlaps when it starts no later than to and ends no earlier than from. A
                // row from 2026-01-01 with a null end overlaps any later span.
                String query = "SELECT date1, date2 FROM " + tableName
                        + " WHERE cid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)"
                        + (condition != null ? condition : "");
                PreparedStatement ps = con.prepareStatement(query);
                ps.setInt(1, cid);
                // Parameter 2 is to and parameter 3 is from, matching the order of the condition
                // above.
                ps.setDate(2, TimeUtils.convertCalendarToSqlDate(to));
                ps.setDate(3, TimeUtils.convertCalendarToSqlDate(from));
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {
                    result.add(new Period(rs.getDate(1), rs.getDate(2)));
                }
                rs.close();
                ps.close();
            }
        }
        catch (Exception ex)
        {
            // Any failure, one from tableExists included, surfaces unchecked.
            throw new IllegalStateException(ex);
        }
        return result;
    }
}
