/*
 * Returns the module's service sets as a list under rootNode, built by ServiceSetManager with the
 * module setup; a non-positive mid is rejected with BGIllegalArgumentException.
 */
package seltevo.billing.server.npay.action;

import seltevo.billing.server.npay.action.base.ActionBase;
import seltevo.billing.server.npay.bean.ServiceSetManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionServiceSetList extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        if (mid > 0) {
            buildList(rootNode, new ServiceSetManager(con, mid, moduleSetup).getServiceSetList());
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
