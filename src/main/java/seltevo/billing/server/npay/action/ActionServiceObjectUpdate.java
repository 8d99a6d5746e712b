/*
 * Creates or updates a service object from request parameters. A non-positive id means a new row;
 * a positive id names an existing row that must be found. It checks the old and new dates against
 * the closed period, saves the row and returns its id. It then optionally recalculates from the
 * change date and publishes a create or update event after commit.
 */
package seltevo.billing.server.npay.action;

import seltevo.billing.server.npay.bean.ServiceObject;
import seltevo.billing.server.npay.bean.ServiceObjectManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.modules.npay.server.bean.event.ContractNpayChangedEvent;
import ru.seltevo.bgbilling.modules.npay.server.bean.event.NpayEventNumbers;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionServiceObjectUpdate extends ActionServiceObjectChange {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", 0);
        int sid = getIntParameter("sid", 0);
        // oid defaults to -1, so it must be sent, though 0 is accepted. col defaults to 1 and
        // comment to an empty string.
        int oid = getIntParameter("oid", -1);
        int col = getIntParameter("col", 1);
        int entityMid = getIntParameter("entityMid", 0);
        int entityId = getIntParameter("entityId", 0);
        Date dateFrom = getDateParameter("date1");
        Date dateTo = getDateParameter("date2");
        String comment = getParameter("comment", "");

        // checkPeriod runs on the raw dates before the argument check below.
        checkPeriod(dateFrom, dateTo);

        if (oid >= 0 && mid > 0 && cid > 0 && sid > 0) {
            ServiceObjectManager som = new ServiceObjectManager(con, mid);
            Date recalcFrom = dateFrom;
            ServiceObject serviceObject;
            int typeOperation = NpayEventNumbers.NPAY_SERVICE_CREATE;
            // For a new row dateFrom may be null. recalcFrom is then null and recalculation is
            // skipped later.
            if (id <= 0) {
                serviceObject = new ServiceObject();
                serviceObject.setId(id);
                recalcFrom = dateFrom;
            } else {
                serviceObject = som.getServiceObject(id);
                if (serviceObject == null) {
                    throw new BGMessageException("Абонплата не найдена");
                }
                // An update needs dateFrom because recalcFrom compares it with the stored start
                // date.
                if (dateFrom == null) {
                    throw new BGMessageException("Не установлена дата открытия абонплаты!");
                }
                typeOperation = NpayEventNumbers.NPAY_SERVICE_UPDATE;
                // On update recalculation starts from the earlier of the new and old start dates,
                // so months leaving the old range are recalculated too.
                recalcFrom = dateFrom.before(serviceObject.getDate1()) ? dateFrom : serviceObject.getDate1();
            }
            Calendar closedDate = null;
            if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionServiceObjectUpdate", mid, userID)) != null) {
                // Old dates are read here, before the setters below overwrite them. For a new row
                // they stay null and only the new dates are checked.
                Date olddate1 = null;
                Date olddate2 = null;
                if (id > 0) {
                    olddate1 = serviceObject.getDate1();
                    olddate2 = serviceObject.getDate2();
                }
                ClosedDateChecker.checkDatesForUpdate(closedDate, olddate1, olddate2, dateFrom, dateTo);
            }

            serviceObject.setContractId(cid);
            serviceObject.setServiceId(sid);
            serviceObject.setObjectId(oid);
            serviceObject.setCol(col);
            serviceObject.setEntityMid(entityMid);
            serviceObject.setEntityId(entityId);
            serviceObject.setDate1(dateFrom);
            serviceObject.setDate2(dateTo);
            serviceObject.setComment(comment);
            // Every field is overwritten from the request, so a parameter left out replaces the
            // stored value with its default.
            som.updateServiceObject(serviceObject);
            // The answer carries the row's id, so a client that created it updates it next time.
            rootNode.setAttribute("id", String.valueOf(serviceObject.getId()));

            int recalcOnServiceChange = moduleSetup.getInt("recalculate.on.service.change", 0);
            if (recalcOnServiceChange > 0 && recalcFrom != null) {
                recalculate(recalcFrom, recalcOnServiceChange, "Изменение услуги в объекте");
            }
            // typeOperation stays NPAY_SERVICE_CREATE unless an existing row was loaded.
            EventProcessor.getInstance().publishAfterCommit(new ContractNpayChangedEvent(mid, cid, userID, typeOperation, serviceObject));
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
