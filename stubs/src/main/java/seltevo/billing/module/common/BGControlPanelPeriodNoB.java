/* Stand-in for the billing host: the period of two dates without a border. */
package seltevo.billing.module.common;

public class BGControlPanelPeriodNoB
    extends BGControlPanelPeriod
{
    public BGControlPanelPeriodNoB()
    {
        super( "dd.MM.yyyy" );
    }
}
