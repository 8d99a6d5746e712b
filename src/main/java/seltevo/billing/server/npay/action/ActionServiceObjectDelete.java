/*
 * Deletes one service object by id. It loads the row, checks its start date against the closed
 * period, deletes it, and only then triggers recalculation and the change event. An unknown id is
 * not an error; it skips the closed-period check and the recalculation.
 */
package seltevo.billing.server.npay.action;

import seltevo.billing.server.npay.bean.ServiceObject;
import seltevo.billing.server.npay.bean.ServiceObjectManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.modules.npay.server.bean.event.ContractNpayChangedEvent;
import ru.seltevo.bgbilling.modules.npay.server.bean.event.NpayEventNumbers;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

/**
 * Deletes a service object, then optionally recalculates from its start date and publishes a
 * change event of type NPAY_SERVICE_DELETE.
 */
public class ActionServiceObjectDelete extends ActionServiceObjectChange {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        // Both id and mid must be positive, otherwise BGIllegalArgumentException is thrown before
        // anything is read.
        if (id > 0 && mid > 0) {
            ServiceObjectManager sob = new ServiceObjectManager(con, mid);
            ServiceObject obj = sob.getServiceObject(id);
            // The start date is kept for recalculation. A missing row leaves it null, which later
            // skips recalculate.
            Date recalcFrom = obj != null ? obj.getDate1() : null;

            Calendar closedDate = null;
            if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionServiceObjectDelete", mid, userID)) != null && obj != null) {
                // A failing check propagates unchanged, and at this point nothing has been deleted
                // yet.
                ClosedDateChecker.checkDatesForDelete(closedDate, obj.getDate1());
            }

            sob.deleteServiceObject(id);

            // A setting of 0 turns recalculation off. Any positive value is passed to recalculate
            // as the type, with 2 meaning the current month only.
            int recalcOnServiceChange = moduleSetup.getInt("recalculate.on.service.change", 0);
            if (recalcOnServiceChange > 0 && recalcFrom != null) {
                recalculate(recalcFrom, recalcOnServiceChange, "Удаление услуги в объекте");
            }

            // Deferred until commit so listeners see the saved state; obj may be null here.
            EventProcessor.getInstance().publishAfterCommit(new ContractNpayChangedEvent(mid, cid, userID, NpayEventNumbers.NPAY_SERVICE_DELETE, obj));
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
