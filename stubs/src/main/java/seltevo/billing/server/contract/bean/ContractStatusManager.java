/* Stand-in for the billing host: changes contract statuses (contract_status and contract.status). */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.TimeUtils;

public class ContractStatusManager
{
    private final Connection con;

    public ContractStatusManager( Connection con )
    {
        this.con = con;
    }

    public void changeStatus( ContractStatus status, int userId )
        throws BGException
    {
        changeStatus( status, userId, true );
    }

    /**
     * Ends the contract's open status periods the day before the new one starts, adds the new
     * period and sets it as the contract's status.
     */
    public void changeStatus( ContractStatus status, Integer userId, boolean check )
        throws BGException
    {
        try( PreparedStatement close = con.prepareStatement( "UPDATE contract_status SET date2=? WHERE cid=? AND date2 IS NULL" );
             PreparedStatement add = con.prepareStatement( "INSERT INTO contract_status (cid, status, date1, date2, comment) VALUES (?, ?, ?, ?, ?)" );
             PreparedStatement contract = con.prepareStatement( "UPDATE contract SET status=? WHERE id=?" ) )
        {
            close.setDate( 1, TimeUtils.convertDateToSqlDate( TimeUtils.getPrevDay( status.getDateFrom() ) ) );
            close.setInt( 2, status.getContractId() );
            close.executeUpdate();
            add.setInt( 1, status.getContractId() );
            add.setInt( 2, status.getStatus() );
            add.setDate( 3, TimeUtils.convertDateToSqlDate( status.getDateFrom() ) );
            add.setDate( 4, TimeUtils.convertDateToSqlDate( status.getDateTo() ) );
            add.setString( 5, status.getComment() );
            add.executeUpdate();
            contract.setInt( 1, status.getStatus() );
            contract.setInt( 2, status.getContractId() );
            contract.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void recycle()
    {
    }
}
