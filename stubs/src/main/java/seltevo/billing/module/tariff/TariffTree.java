/* Stand-in for the billing host: the tariff editor's tree (minimal until the tariff editor stand-in). */
package seltevo.billing.module.tariff;

public class TariffTree
{
}
