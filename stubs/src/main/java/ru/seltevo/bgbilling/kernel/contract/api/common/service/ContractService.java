/* Stand-in for the billing host: the kernel's contract service, here read from the stand-in's tables in this JVM. */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import java.sql.Connection;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.contract.bean.ContractModuleManager;

public class ContractService
{
    /** Whether the module instance is switched on for the contract (contract_module). */
    public boolean hasModuleInstance( int contractId, int moduleId )
        throws BGException
    {
        try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
        {
            return new ContractModuleManager( con ).getContractModuleSet( contractId ).contains( moduleId );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
