/*
 * Reports a contract's periods from the module's user_login table, and passes no extra filter to
 * the shared period reader.
 */
package seltevo.billing.server.npay.bean;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.common.model.Period;

public class CallModuleQuantity
    extends ModuleQuantity
{
    @Override
    public List<Period> getPeriodQuantity( Connection con, int cid, Calendar from, Calendar to ){
        return getPeriodsFromTable( con, "user_login_"+getMid(), cid, from, to, null );
    }
}
