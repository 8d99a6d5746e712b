/*
 * Queue event reporting a change to a contract's services. It carries the module, contract and
 * user ids, an integer operation type and the affected service object. The no-argument constructor
 * leaves both fields at their defaults, which lets JAXB and similar frameworks create an empty
 * instance and fill it.
 */
package ru.seltevo.bgbilling.modules.npay.server.bean.event;

import seltevo.billing.server.npay.bean.ServiceObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие изменения услуг контракта.
 */
@XmlRootElement
public class ContractNpayChangedEvent extends QueueEvent {

    private ServiceObject serviceObject = null;
    /**
     * Marshalled as an XML attribute of the root element; serviceObject has no JAXB annotation.
     */
    @XmlAttribute
    private int typeOperation;

    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractNpayChangedEvent.class);

    public ContractNpayChangedEvent() {
        
    }

    public ContractNpayChangedEvent(int mid, int cid, int userId, int typeOperation, ServiceObject serviceObject) {
        super( mid, cid, userId);
        this.typeOperation = typeOperation;
        this.serviceObject = serviceObject;
    }

    public ServiceObject getServiceObject() {
        return serviceObject;
    }

    public void setServiceObject(ServiceObject serviceObject) {
        this.serviceObject = serviceObject;
    }

    public int getTypeOperation() {
        return typeOperation;
    }

    public void setTypeOperation(int typeOperation) {
        this.typeOperation = typeOperation;
    }
}
