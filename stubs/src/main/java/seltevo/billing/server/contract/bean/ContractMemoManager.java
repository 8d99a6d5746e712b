/* Stand-in for the billing host: writes contract notes (contract_memo). */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import ru.seltevo.bgbilling.common.BGException;

public class ContractMemoManager
{
    private final Connection con;

    public ContractMemoManager( Connection con )
    {
        this.con = con;
    }

    /** Adds the note when its id is 0 or below, and gives it the new id; otherwise updates it. */
    public void updateMemo( ContractMemo memo )
        throws BGException
    {
        boolean add = memo.getId() <= 0;
        String query = add ? "INSERT INTO contract_memo (cid, uid, dt, subject, comment) VALUES (?, ?, ?, ?, ?)"
                           : "UPDATE contract_memo SET cid=?, uid=?, dt=?, subject=?, comment=? WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, memo.getContractId() );
            ps.setInt( 2, memo.getUserId() );
            ps.setTimestamp( 3, new Timestamp( memo.getTime().getTime() ) );
            ps.setString( 4, memo.getSubject() );
            ps.setString( 5, memo.getComment() );
            if( !add )
            {
                ps.setInt( 6, memo.getId() );
            }
            ps.executeUpdate();
            ResultSet rs = ps.getGeneratedKeys();
            if( add && rs.next() )
            {
                memo.setId( rs.getInt( 1 ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
