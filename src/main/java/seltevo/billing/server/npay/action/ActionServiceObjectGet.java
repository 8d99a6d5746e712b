/*
 * Answers a request for one service object by id with an object element that carries its
 * identifiers, col and formatted dates.
 */
package seltevo.billing.server.npay.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.npay.action.base.ActionBase;
import seltevo.billing.server.npay.bean.ServiceObject;
import seltevo.billing.server.npay.bean.ServiceObjectManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionServiceObjectGet extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);

        // Both id and mid must be positive. An id that matches no row produces an empty answer
        // rather than an error.
        if (id > 0 && mid > 0) {
            ServiceObject object = new ServiceObjectManager(con, mid).getServiceObject(id);
            if (object != null) {
                Element objectEl = createElement(rootNode, "object");
                objectEl.setAttribute("sid", String.valueOf(object.getServiceId()));
                objectEl.setAttribute("oid", String.valueOf(object.getObjectId()));
                objectEl.setAttribute("entityMid", String.valueOf(object.getEntityMid()));
                objectEl.setAttribute("entityId", String.valueOf(object.getEntityId()));
                objectEl.setAttribute("col", String.valueOf(object.getCol()));
                objectEl.setAttribute("date1", TimeUtils.formatDate(object.getDate1()));
                objectEl.setAttribute("date2", TimeUtils.formatDate(object.getDate2()));
                // The comment goes into its own element directly under rootNode, not inside
                // object, split into lines by stringToLines.
                Element comment = createElement(rootNode, "comment");
                stringToLines(comment, object.getComment());
            }
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
