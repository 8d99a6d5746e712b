/*
 * Local request event that getSummaForUnlock fills with its inputs and passes to
 * EventProcessor.request. These inputs are the current and planned charges, balance, limit,
 * per-contract configs and computed result. The returned instance is read back, and a listener can
 * change the unlock amount through summa and mode. The remaining fields only inform listeners.
 */
package ru.seltevo.bgbilling.modules.npay.server.bean.event;

import java.math.BigDecimal;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class DebetStatusManageOpenGetAdditionalCharge extends LocalEvent {

    /**
     * With MODE_ADD, summa is added to result; getSummaForUnlock treats every other mode value,
     * MODE_REPLACE included, as a replacement.
     */
    public static final int MODE_ADD = 1;
    public static final int MODE_REPLACE = 2;

    /**
     * A null summa means no adjustment is made.
     */
    private BigDecimal summa;
    /**
     * Starts at MODE_ADD, so a listener that sets only summa adds to the computed amount.
     */
    private int mode = MODE_ADD;
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( DebetStatusManageOpenGetAdditionalCharge.class);

    private BigDecimal currentBalance;
    private BigDecimal limit;
    private BigDecimal currentAccount;
    private BigDecimal planAccount;
    /**
     * Service configs keyed by contract id, one entry for each contract that was priced.
     */
    private Map<Integer, Map<String,String>> configList;
    /**
     * The computed amount before any listener adjustment and before it is clamped to zero, so it
     * may be negative.
     */
    private BigDecimal result;

    protected DebetStatusManageOpenGetAdditionalCharge() {
    }

    public DebetStatusManageOpenGetAdditionalCharge(int mid, int cid) {
        super( mid, cid, 0);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public BigDecimal getSumma() {
        return summa;
    }

    public void setSumma(BigDecimal charge) {
        this.summa = charge;
    }

    public BigDecimal getCurrentBalance() {
        return currentBalance;
    }

    public void setCurrentBalance(BigDecimal currentBalance) {
        this.currentBalance = currentBalance;
    }

    public BigDecimal getLimit() {
        return limit;
    }

    public void setLimit(BigDecimal limit) {
        this.limit = limit;
    }

    public BigDecimal getCurrentAccount() {
        return currentAccount;
    }

    public void setCurrentAccount(BigDecimal currentAccount) {
        this.currentAccount = currentAccount;
    }

    public BigDecimal getPlanAccount() {
        return planAccount;
    }

    public void setPlanAccount(BigDecimal planAccount) {
        this.planAccount = planAccount;
    }

    public Map<Integer, Map<String, String>> getConfigList() {
        return configList;
    }

    public void setConfigList(Map<Integer, Map<String, String>> configList) {
        this.configList = configList;
    }

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    
}
