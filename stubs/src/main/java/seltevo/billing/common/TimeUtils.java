/* Stand-in for the billing host: the older name of the host's date helpers, the same helpers. */
package seltevo.billing.common;

public class TimeUtils
    extends ru.seltevo.common.TimeUtils
{
}
