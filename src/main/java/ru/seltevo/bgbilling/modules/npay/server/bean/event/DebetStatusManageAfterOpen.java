/*
 * Queue event carrying only a module id and a contract id, with the user id fixed at 0. The
 * protected no-argument constructor is there for frameworks that instantiate the event empty.
 */
package ru.seltevo.bgbilling.modules.npay.server.bean.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class DebetStatusManageAfterOpen extends QueueEvent {

    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( DebetStatusManageAfterOpen.class);

    protected DebetStatusManageAfterOpen() {
    }

    public DebetStatusManageAfterOpen(int mid, int cid) {
        super( mid, cid, 0);
    }

}
