/*
 * Reports a contract's periods from the module's phone_client_item table, and asks the shared
 * period reader to keep only rows with type=1.
 */
package seltevo.billing.server.npay.bean;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.common.model.Period;

public class PhoneModuleQuantity
    extends ModuleQuantity
{
    @Override
    public List<Period> getPeriodQuantity(Connection con, int cid, Calendar from, Calendar to){
        return getPeriodsFromTable( con, "phone_client_item_"+getMid(), cid, from, to, " AND type=1" );
    }
}
