/* Stand-in for the billing host: the state shared by all tariff requests of one calculation run. */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import java.math.MathContext;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.common.sql.ConnectionSet;

public class TariffContext
{
    public final MathContext mc = MathContext.DECIMAL128;

    private final Date date;
    private boolean tariffOptionEnable = true;
    private final Map<Integer, ContractTariffOptionList> optionLists = new HashMap<>();

    /**
     * @param date the start of the run's period: option periods that ended before it are not loaded
     */
    public TariffContext( Date date )
    {
        this.date = date;
    }

    /** When off, every contract's option list is empty. */
    public void setTariffOptionEnable( boolean tariffOptionEnable )
    {
        this.tariffOptionEnable = tariffOptionEnable;
    }

    /** The contract's tariff options, read once per contract and run. */
    public ContractTariffOptionList getContractTariffOptionList( ConnectionSet connectionSet, int cid )
    {
        if( !tariffOptionEnable )
        {
            return new ContractTariffOptionList();
        }
        ContractTariffOptionList result = optionLists.get( cid );
        if( result == null )
        {
            try
            {
                result = ContractTariffOptionList.load( connectionSet.getConnection(), cid, date );
            }
            catch( SQLException e )
            {
                throw new IllegalStateException( "Cannot read the tariff options of contract " + cid, e );
            }
            optionLists.put( cid, result );
        }
        return result;
    }
}
