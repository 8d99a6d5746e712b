/* Stand-in for the billing host: a period of two months (MM.yyyy). */
package seltevo.billing.module.common;

public class BGControlPanelPeriodNoDay
    extends BGControlPanelPeriod
{
    public BGControlPanelPeriodNoDay()
    {
        super( "MM.yyyy" );
    }
}
