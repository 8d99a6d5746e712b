/*
 * Stores and reads rows that tie a service to a contract, an object and an optional entity over a
 * date span, in a per-module table named after the module id. Every read goes through one row
 * mapper, and list queries also fetch service and object titles through left joins.
 * updateServiceObject inserts or updates depending on the id, and both transfer methods save
 * through it and then write the same memo on the source and target contracts. All work runs on the
 * Connection given at construction, which this class never commits or closes. Reads and deletes
 * only print failures and return null or the rows read so far, while saving and transfers throw.
 */
package seltevo.billing.server.npay.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractMemo;
import seltevo.billing.server.contract.bean.ContractMemoManager;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ServiceObjectManager
{

    /**
     * Shared by every statement here and by the managers the transfer methods create.
     */
    private Connection con;
    private int mid;
    /**
     * Built once from the module id; for example, mid 5 gives npay_service_object_5.
     */
    private String tableName;

    public ServiceObjectManager(Connection con, int mid)
    {
        this.con = con;
        this.mid = mid;

        tableName = "npay_service_object_" + mid;
    }

    /**
     * Returns the row with this id, or null when there is no such row or the query fails.
     */
    public ServiceObject getServiceObject(int id)
    {
        ServiceObject result = null;

        try
        {
            // The alias lets the mapper's service_object-qualified column labels resolve even
            // though nothing is joined.
            final String query = "SELECT * FROM " + tableName + " AS service_object WHERE id=?";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);

            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                // Both title flags are false because no title columns are selected here.
                result = getServiceObjectFromRs(rs, false, false);
            }
            rs.close();

            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * An id of zero or below means a new row, which is inserted and gets its generated id;
     * otherwise the row with that id is updated. A failure is thrown and leaves the object
     * unchanged.
     */
    public void updateServiceObject(ServiceObject value)
            throws BGException
    {
        String query = null;
        PreparedStatement ps = null;

        try
        {
            // On insert, slot 9 carries the service id; on update, slot 9 is the WHERE id, so an
            // existing row's sid is never changed.
            if (value.getId() <= 0)
            {
                query = "INSERT INTO " + tableName
                        + " (col, oid, date1, date2, comment, cid, emid, eid, sid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                // Generated keys are requested so lastInsertId can read the new id after
                // executeUpdate.
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
                ps.setInt(9, value.getServiceId());
            }
            else
            {
                query = "UPDATE " + tableName
                        + " SET col=?, oid=?, date1=?, date2=?, comment=?, cid=?, emid=?, eid=? WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(9, value.getId());
            }

            // Slots 1 to 8 are in the same order in both statements, so they are bound once for
            // either case.
            ps.setInt(1, value.getCol());
            ps.setInt(2, value.getObjectId());
            ps.setDate(3, TimeUtils.convertDateToSqlDate(value.getDate1()));
            ps.setDate(4, TimeUtils.convertDateToSqlDate(value.getDate2()));
            ps.setString(5, value.getComment());
            ps.setInt(6, value.getContractId());
            ps.setInt(7, value.getEntityMid());
            ps.setInt(8, value.getEntityId());

            ps.executeUpdate();

            // The id is still the old value here, so only a successful insert assigns the
            // generated key; for example, id 0 becomes the new row's id.
            if (value.getId() <= 0)
            {
                value.setId(ServerUtils.lastInsertId(ps));
            }

            ps.close();
        }
        catch (Exception e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Deleting a missing id changes nothing, and errors are only printed.
     */
    public void deleteServiceObject(int id)
    {
        try
        {
            final String query = "DELETE FROM " + tableName + " WHERE id=?";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);

            ps.executeUpdate();
            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns only rows of the object with no entity (emid and eid both 0), oldest start first,
     * with service titles; object titles are not selected, hence the false flag.
     */
    public List<ServiceObject> getServiceObjectListForObject(int oid)
    {
        List<ServiceObject> result = new ArrayList<ServiceObject>();

        try
        {
            final String query = "SELECT service_object.*, service.title FROM " + tableName
                    + " AS service_object LEFT JOIN service ON service_object.sid=service.id"
                    + " WHERE service_object.oid=? AND service_object.emid=0 AND service_object.eid=0"
                    + " ORDER BY service_object.date1";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, oid);

            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                result.add(getServiceObjectFromRs(rs, true, false));
            }
            rs.close();

            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Object id 0 skips the object filter, while entity 0 and 0 keep only rows bound to no entity.
     */
    public List<ServiceObject> getServiceObjectList(int cid, Date date)
    {
        return getServiceObjectList(cid, 0, 0, 0, date);
    }

    /**
     * A null date skips the date filter, so rows of any span are returned.
     */
    public List<ServiceObject> getServiceObjectList(int cid, int objectId, int entityMid, int entityId)
    {
        return getServiceObjectList(cid, objectId, entityMid, entityId, null);
    }

    /**
     * A negative entityMid or entityId turns that filter off, while 0 matches only rows holding 0;
     * objectId filters only when positive. For example, (7, 0, -1, -1, null) returns every row of
     * contract 7.
     */
    public List<ServiceObject> getServiceObjectList(int cid, int objectId, int entityMid, int entityId, Date date)
    {
        List<ServiceObject> result = new ArrayList<ServiceObject>();

        try
        {
            String query = "SELECT service_object.*, service.title, object.title FROM " + tableName
                    + " AS service_object"
                    + " LEFT JOIN service ON service_object.sid=service.id"
                    + " LEFT JOIN object ON service_object.oid=object.id"
                    + " WHERE service_object.cid=? ";
            if (entityMid >= 0)
            {
                query += " AND service_object.emid=" + entityMid;
            }
            if (entityId >= 0)
            {
                query += " AND service_object.eid=" + entityId;
            }
            if (objectId > 0)
            {
                query += " AND service_object.oid=" + objectId;
            }
            if (date != null)
            {
                // A null start or end counts as open on that side, and the date itself counts at
                // both ends.
                query += " AND (service_object.date1 IS NULL OR service_object.date1 <= ?) "
                        + " AND (service_object.date2 IS NULL OR service_object.date2 >= ?) ";
            }
            query += " ORDER BY service_object.date1";

            // Only cid and the two date copies are placeholders, because the numeric filters are
            // written into the text; cid is always 1, and the date fills 2 and 3.
            int index = 1;
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(index++, cid);
            if (date != null)
            {
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(date));
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(date));
            }

            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                result.add(getServiceObjectFromRs(rs, true, true));
            }
            rs.close();

            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Columns are read by table-qualified labels, so the query must select from the table aliased
     * service_object; the flags say whether service.title and object.title are in the result.
     */
    private ServiceObject getServiceObjectFromRs(ResultSet rs, boolean serviceTitle, boolean objectTitle)
            throws SQLException
    {
        ServiceObject serviceObject = new ServiceObject();
        serviceObject.setId(rs.getInt("service_object.id"));
        serviceObject.setContractId(rs.getInt("service_object.cid"));
        serviceObject.setServiceId(rs.getInt("service_object.sid"));
        serviceObject.setCol(rs.getInt("service_object.col"));
        serviceObject.setDate1(rs.getDate("service_object.date1"));
        serviceObject.setDate2(rs.getDate("service_object.date2"));
        serviceObject.setEntityMid(rs.getInt("service_object.emid"));
        serviceObject.setEntityId(rs.getInt("service_object.eid"));
        serviceObject.setObjectId(rs.getInt("service_object.oid"));
        serviceObject.setComment(rs.getString("service_object.comment"));
        if (serviceTitle)
        {
            serviceObject.setServiceTitle(rs.getString("service.title"));
        }
        if (objectTitle)
        {
            serviceObject.setObjectTitle(rs.getString("object.title"));
        }

        return serviceObject;
    }

    /**
     * Moves the whole row to another contract and object, keeping its id, service and dates, and
     * then files a memo on both contracts. The memo uses the title carried by the object, which is
     * set only when the row was read by a list query.
     */
    public void moveContractSevice(ServiceObject contractService, int cidFrom, int cidTo, int objectTo, int userId)
            throws Exception
    {
        if (contractService.getDate1() == null)
        {
            throw new BGException("Нет даты начала действия услуги в договоре.");
        }

        ServiceObjectManager csm = new ServiceObjectManager(con, mid);
        contractService.setContractId(cidTo);
        contractService.setObjectId(objectTo);
        // The row is saved before any memo is written, so a failed save throws before a memo
        // exists.
        csm.updateServiceObject(contractService);

        ContractUtils cu = new ContractUtils(con);

        ContractMemoManager memoManager = new ContractMemoManager(con);
        ContractMemo memo = new ContractMemo();
        memo.setTime(new Date());
        memo.setSubject("Перенесена абонплата");
        memo.setComment("Абонплата " + contractService.getServiceTitle() + " перенесена из договора " +
                cu.getContractTitle(cidFrom, true) + " в договор " + cu.getContractTitle(cidTo, true));
        memo.setUserId(userId);
        memo.setContractId(cidFrom);
        memoManager.updateMemo(memo);

        // The same memo object is reused for the target contract, with its id cleared after the
        // first save.
        memo.setId(0);
        memo.setContractId(cidTo);
        memoManager.updateMemo(memo);
    }

    /**
     * Splits a service at a transfer. If it already ends on or before dateClose, nothing happens.
     * If it starts after dateOpen, the whole row moves. Otherwise the source row is closed at
     * dateClose, and a copy running from dateOpen to the old end is added on cidTo. For example, a
     * row from 1 Jan with no end, dateClose 31 Mar and dateOpen 1 Apr gives 1 Jan–31 Mar on the
     * source and 1 Apr–open on cidTo.
     */
    public void wrapContractSevice(ServiceObject contractService, int cidTo, int objectTo, int entityToId,
            int userId, Date dateClose, Date dateOpen)
            throws Exception
    {
        if (contractService.getDate2() != null && TimeUtils.dateBeforeOrEq(contractService.getDate2(), dateClose))
        {
            return;
        }
        if (TimeUtils.dateBefore(dateOpen, contractService.getDate1()))
        {
            // The source contract passed on is the row's own current contract.
            moveContractSevice(contractService, contractService.getContractId(), cidTo, objectTo, userId);
            return;
        }

        if (contractService.getDate1() == null)
        {
            throw new BGException("Нет даты начала действия услуги " + contractService.getServiceTitle()
                    + " в договоре.");
        }

        ServiceObjectManager csm = new ServiceObjectManager(con, mid);
        // The old end is kept before it is overwritten, both to decide whether a copy is needed
        // and to give the copy the same end.
        Date oldDate2 = contractService.getDate2();
        contractService.setDate2(dateClose);
        csm.updateServiceObject(contractService);

        // A copy is made only if something remains after dateOpen; for example, an old end of 1
        // Apr with dateOpen 1 Apr gives no copy.
        if (oldDate2 == null || !TimeUtils.dateBeforeOrEq(oldDate2, dateOpen))
        {
            // The clone keeps the service id, col, comment and entity mid, and only the fields set
            // below change.
            ServiceObject newService = contractService.clone();

            newService.setContractId(cidTo);
            newService.setObjectId(objectTo);
            // Id 0 makes updateServiceObject insert a new row, so the closed source row stays as
            // it is.
            newService.setId(0);
            newService.setDate1(dateOpen);
            newService.setDate2(oldDate2);
            newService.setEntityId(entityToId);

            csm.updateServiceObject(newService);
        }

        ContractUtils cu = new ContractUtils(con);
        ContractMemoManager memoManager = new ContractMemoManager(con);
        // contractService still holds the source contract, because only the copy got cidTo.
        String contractFrom = cu.getContractTitle(contractService.getContractId(), true);
        String contractTo = cu.getContractTitle(cidTo, true);
        ContractMemo memo = new ContractMemo();
        memo.setTime(new Date());
        memo.setSubject("Перенесена абонплата с даты");
        memo.setComment("Абонплата " + contractService.getServiceTitle() + " перенесена из договора "
                + contractFrom + " в договор " + contractTo + " с даты " + TimeUtils.formatDate(dateOpen));
        memo.setUserId(userId);
        memo.setContractId(contractService.getContractId());
        memoManager.updateMemo(memo);

        memo.setId(0);
        memo.setContractId(cidTo);
        memoManager.updateMemo(memo);
    }
}
