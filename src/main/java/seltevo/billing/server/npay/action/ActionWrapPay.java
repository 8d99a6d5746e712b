/*
 * Moves one service object of the current contract to another contract from a given date, after
 * checking that date against the closed period.
 */
package seltevo.billing.server.npay.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.npay.action.base.ActionBase;
import seltevo.billing.server.npay.bean.ServiceObject;
import seltevo.billing.server.npay.bean.ServiceObjectManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionWrapPay extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        int cidTo = getIntParameter("cid_to", 0);

        // id, cid and cid_to must all be positive. from_date defaults to the current moment.
        if (id > 0 && cid > 0 && cidTo > 0) {
            Date fromDate = getDateParameter("from_date", new Date());
            ServiceObjectManager manager = new ServiceObjectManager(con, mid);
            ServiceObject object = manager.getServiceObject(id);

            // A row of another contract counts as not found.
            if (object == null || object.getContractId() != cid) {
                throw new BGMessageException("Абонплата не найдена");
            }
            Calendar closedDate = null;
            if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionWrapPay",mid, userID)) != null) {
                try {
                    // Any BGMessageException from the check is replaced by a message saying the
                    // charge cannot be moved from a date earlier than the closed one.
                    ClosedDateChecker.checkDatesForDelete(closedDate, fromDate);
                } catch (BGMessageException ex) {
                    throw new BGMessageException("Невозможно перенести абонплату с даты ранее закрытой!");
                }                
            } 
            
            try {
                // The day before fromDate and fromDate itself are passed as the two boundary
                // dates. For a from_date on the 1st, the first boundary is the last day of the
                // previous month.
                manager.wrapContractSevice(object, cidTo, 0, 0, userID, TimeUtils.getPrevDay(fromDate), fromDate);
            } catch (Exception e) {
                // Any failure, not just a BGException, is printed and rethrown as a
                // BGMessageException carrying the original exception's text.
                e.printStackTrace();
                throw new BGMessageException("Ошибка переноса: " + e.toString());
            }
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
