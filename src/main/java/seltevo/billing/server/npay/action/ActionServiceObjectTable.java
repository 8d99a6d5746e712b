/*
 * Lists a contract's service objects as table rows. The rows can be narrowed by object, entity and
 * a date on which they are current. The table and data elements are created before the query, so
 * an empty result still yields an empty data element.
 */
package seltevo.billing.server.npay.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.npay.action.base.ActionBase;
import seltevo.billing.server.npay.bean.ServiceObject;
import seltevo.billing.server.npay.bean.ServiceObjectManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionServiceObjectTable extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        // Requires positive cid and mid, otherwise BGIllegalArgumentException.
        if (cid > 0 && mid > 0) {
            Element table = createElement(rootNode, "table");
            Element data = createElement(table, "data");

            /* Добавляем фильтры */
            int objectId     = getIntParameter("object_id", 0);
            int entityMid    = getIntParameter("entityMid", 0);
            int entityId     = getIntParameter("entityId", 0);
            /* Фильтр услуг, актуальных на дату */
            boolean actualItemsOnly = getBooleanParameter("actualItemsOnly", true);
            Date actualItemsDate   = getDateParameter("actualItemsDate");
            /* Без даты актуальности получаем все записи */
            List<ServiceObject> list;            
            // The date filter applies only when actualItemsOnly is true and a date is given. Since
            // actualItemsOnly defaults to true, sending just a date is enough, while a date sent
            // with actualItemsOnly=false is ignored.
            if(actualItemsOnly && actualItemsDate != null){
                list  = new ServiceObjectManager(con, mid).getServiceObjectList(cid, objectId, entityMid, entityId,  actualItemsDate);    
            }else{
                list = new ServiceObjectManager(con, mid).getServiceObjectList(cid, objectId, entityMid, entityId);
            }

            for (ServiceObject serviceObject : list) {
                Element row = createElement(data, "row");
                row.setAttribute("id", String.valueOf(serviceObject.getId()));
                row.setAttribute("col", String.valueOf(serviceObject.getCol()));
                row.setAttribute("sid", String.valueOf(serviceObject.getServiceId()));
                row.setAttribute("service", serviceObject.getServiceTitle());
                // period is one formatted string built from both dates and is sent alongside the
                // separate date1 and date2 attributes.
                row.setAttribute("period", TimeUtils.formatPeriod(serviceObject.getDate1(), serviceObject.getDate2()));
                row.setAttribute("date1", TimeUtils.formatDate(serviceObject.getDate1()));
                row.setAttribute("date2", TimeUtils.formatDate(serviceObject.getDate2()));
                row.setAttribute("objectId", String.valueOf(serviceObject.getObjectId()));
                row.setAttribute("object", serviceObject.getObjectTitle());
                row.setAttribute("comment", serviceObject.getComment());
            }
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
