/*
 * Integer codes for module events, followed by codes for service operation types. Both groups
 * start at 1, so a value only has meaning within its own group.
 */
package ru.seltevo.bgbilling.modules.npay.server.bean.event;

/**
 * Коды событий модуля
 */
public class NpayEventNumbers {

    public static final int DEBET_STATUS_MANAGE_OPEN_ADDITIONAL_CHARGE = 1;

    public static final int DEBET_STATUS_MANAGE_AFTER_OPEN = 2;
    public static final int GLOBAL_RECALCULATE = 3;

    //тип операции
    public static final int NPAY_SERVICE_CREATE=1;
    public static final int NPAY_SERVICE_DELETE=2;
    public static final int NPAY_SERVICE_UPDATE=3;
}
