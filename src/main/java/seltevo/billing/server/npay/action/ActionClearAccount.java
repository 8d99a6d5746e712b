/*
 * Deletes stored monthly accruals (contract_account rows) of one service set over whole months,
 * then recomputes the balances of the contracts affected in each month. Parameters give an
 * optional single date or period, contract ids or a contract group mask, and a service set. The
 * period is widened to full months and checked against the closed-period date before any SQL runs.
 * For each month the code first reads the affected contract ids, then deletes the rows, then
 * rebuilds those contracts' balances from the accounts.
 */
package seltevo.billing.server.npay.action;

import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.npay.action.base.ActionBase;
import seltevo.billing.server.npay.bean.ServiceSetManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class ActionClearAccount extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		Period period = getPeriod();

		Date date = getDateParameter("date");
		// A single date overrides both ends of the period, so only that date's month is cleared.
		if(date != null)
		{
			period.setDateFrom(date);
			period.setDateTo(date);
		}

		final String cids = getParameter("cids");
		final long contractGroups = getLongParameter("contractGroups", 0);
		final int serviceSet = getIntParameter("service_set", 0);

		if(mid <= 0)
			throw new BGIllegalArgumentException();

		// the contract list is put into the SQL text, so only numeric ids are allowed
		if(Utils.notBlankString(cids) && !cids.matches("[\\d\\s,\\-]*"))
			throw new BGIllegalArgumentException();

		Calendar cal = null;

		if(period.getDateFrom() != null)
			cal = period.getDateFromCalendar();
		else
			cal = new GregorianCalendar();
		// A missing bound falls back to the current month; the start moves to day 1 and the end to
		// its month's last day, e.g. a start on the 17th becomes the 1st.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		period.setDateFrom(cal.getTime());

		if(period.getDateTo() != null)
			cal = period.getDateToCalendar();
		else
			cal = new GregorianCalendar();
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		period.setDateTo(cal.getTime());

		Calendar closedDate = null;
		// The check runs only when closed-period checking is enabled for this action, module and
		// user; clearing is refused if the period start lies in the closed period.
		if((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionClearAccount", mid, userID)) != null)
		{
			try
			{
				ClosedDateChecker.checkDatesForDelete(closedDate, period.getDateFrom());
			}
			catch(BGMessageException ex)
			{
				throw new BGMessageException("Запрещено очищать наработку в закрытом периоде");
			}
		}

		// The service ids of the chosen set go into both statements as an IN list.
		String sidList = new ServiceSetManager(con, mid, moduleSetup).getServiceSetMap().get(serviceSet).getSidList();

		String query = "SELECT DISTINCT account.cid FROM contract_account AS account "
				+ (Utils.isBlankString(cids) ? " INNER JOIN contract ON contract.id = account.cid  "
				: "") + " WHERE account.sid IN ( " + sidList + " )" + " AND account.yy=? AND account.mm=?";

		if(Utils.notBlankString(cids))
			query += " AND account.cid IN (" + cids + ")";
		else if(contractGroups != 0)
			query += " AND contract.gr&" + contractGroups + ">0";

		PreparedStatement psSelect = con.prepareStatement(query);

		String innerJoin = "";
		// The delete joins contract only when filtering by group mask, since only that condition
		// refers to contract.gr.
		if(!Utils.notBlankString(cids) && contractGroups != 0)
			innerJoin = " INNER JOIN contract ON contract.id = contract_account.cid ";

		query = "DELETE contract_account FROM contract_account " + innerJoin + "WHERE sid IN ( " + sidList + " )"
				+ " AND yy=? AND mm=?";

		if(Utils.notBlankString(cids))
			query += " AND cid IN ( " + cids + " )";
		else if(contractGroups != 0)
			query += " AND contract.gr&" + contractGroups + ">0";

		PreparedStatement psDelete = con.prepareStatement(query);

		cal = period.getDateFromCalendar();

		BalanceUtils bu = new BalanceUtils(con);

		// удаляем наработки за каждый месяц в заданном периоде за раз
		while(cal.getTime().before(period.getDateTo()))
		{
			final int yy = cal.get(Calendar.YEAR);
			final int mm = cal.get(Calendar.MONTH) + 1;

			// Contract ids are read before the delete, because the rows that identify them no
			// longer exist afterwards.
			Set<Integer> contracts = new HashSet<Integer>();
			psSelect.setInt(1, yy);
			psSelect.setInt(2, mm);
			ResultSet rs = psSelect.executeQuery();
			while(rs.next())
				contracts.add(rs.getInt(1));
			rs.close();

			psDelete.setInt(1, yy);
			psDelete.setInt(2, mm);
			psDelete.executeUpdate();

			// Balances are rebuilt for the month that cal still points to.
			for(Integer cid : contracts)
				bu.setBalanceFromAccount(cid, cal);

			// Moves to the 1st of the next month; the loop ends once that date is no longer before
			// the period end.
			cal.add(Calendar.MONTH, 1);
		}

		bu.close();
		psSelect.close();
		psDelete.close();
	}
}
