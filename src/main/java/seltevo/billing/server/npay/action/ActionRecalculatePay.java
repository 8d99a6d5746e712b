/*
 * Recalculates the subscription charge for a range of whole months by adding one Recalculator task
 * per month through RunTaskDataManager. doAction reads the request, widens the period to full
 * months, and refuses a range that starts inside a closed period or ends in a future month. These
 * checks run before any task is added, so a rejected request adds none.
 */
package seltevo.billing.server.npay.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.npay.Recalculator;
import seltevo.billing.server.npay.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.model.Period;

public class ActionRecalculatePay extends ActionBase {

	public void doAction() throws SQLException, BGException {
        String email = getParameter("mail");
        int serviceSet = getIntParameter("service_set", 0);
        String cids = getParameter("cids");
        long contractGroups = getLongParameter("contractGroups", 0);
        String comment = getParameter("comment");
        
        Period period = getPeriod();
        
        boolean detail = getBooleanParameter("detail", true);
        
        Date date = getDateParameter("date");

        // A single date parameter overrides both ends of the period, so exactly one month is
        // recalculated.
        if(date != null)
        {
        period.setDateFrom(date);
        period.setDateTo(date);
        }
        
        if ( mid < 0 )
            throw new BGMessageException("Ошибка параметров mid=" + mid);

        Calendar cal = null;
        if (period.getDateFrom() != null) {
            cal = period.getDateFromCalendar();
        } else {
            cal = new GregorianCalendar();
        }
        // A missing end defaults to the current month. The start moves to day 1 and the end to the
        // last day of its month, keeping the time of day. For example, the 10th of one month to
        // the 20th of the next becomes the 1st of the first month to the last day of the second.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        period.setDateFrom(cal.getTime());  // корректируем начало диапазона

        if (period.getDateTo() != null) {
            cal = period.getDateToCalendar();
        } else {
            cal = new GregorianCalendar();
        }    
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        period.setDateTo(cal.getTime());    // корректируем конец диапазона
        
        Calendar closedDate = null;
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionRecalculatePay",mid, userID)) != null) {
            try {
            // The closed-period check sees the widened start on day 1. Any BGMessageException it
            // throws is replaced by a message saying recalculation in a closed period is
            // forbidden.
            ClosedDateChecker.checkDatesForDelete(closedDate, period.getDateFrom());
            } catch (BGMessageException ex) {
                throw new BGMessageException("Запрещено перенаначисление в закрытом периоде");
            }
        }     
        
        // Проверка недопустимости перерасчета абона для будущего периода...
        if (TimeUtils.monthsDelta(new GregorianCalendar(), period.getDateToCalendar()) > 0) {
            throw new BGMessageException("Запрещено начислять абонплату за будущие месяцы!");
        }            

        cal = period.getDateFromCalendar();
        // Each pass moves cal forward one month from the 1st. The last month's 1st is still before
        // the end date, so the example above gives two passes.
        while ( cal.getTime().before(period.getDateTo()) )
        {
            new RunTaskDataManager( con )
            	.addTask( new Recalculator( mid, cal, email, serviceSet, cids, contractGroups, comment, detail ) );

            cal.add(Calendar.MONTH, 1);
        }
    }
}
