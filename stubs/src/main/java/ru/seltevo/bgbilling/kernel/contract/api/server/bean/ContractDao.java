/* Stand-in for the billing host: reads contracts for the kernel's contract API. */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

public class ContractDao
    implements AutoCloseable
{
    private final Connection con;

    public ContractDao( Connection con, int userId )
    {
        this.con = con;
    }

    /** The contract, or null when there is none with this id. */
    public Contract get( int id )
        throws BGException
    {
        seltevo.billing.server.contract.bean.Contract contract = new ContractManager( con ).getContractById( id );
        return contract == null ? null : new Contract( id, contract.getStatus() );
    }

    @Override
    public void close()
    {
    }
}
