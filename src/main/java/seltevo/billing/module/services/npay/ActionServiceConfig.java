/*
 * Subclasses ActionServiceConfigBase without adding members, so its behaviour comes from that
 * base.
 */
package seltevo.billing.module.services.npay;

import seltevo.billing.module.services.ActionServiceConfigBase;

public class ActionServiceConfig
    extends ActionServiceConfigBase
{
}
