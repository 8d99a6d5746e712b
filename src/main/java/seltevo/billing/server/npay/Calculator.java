package seltevo.billing.server.npay;

/**
 * Тарификатор новой платежной системы.
 * @see ru.seltevo.bgbilling.modules.npay.server.Calculator
 */
public class Calculator extends ru.seltevo.bgbilling.modules.npay.server.Calculator
{

}
