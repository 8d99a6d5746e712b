/* Stand-in for the billing host: the state of one run of a tariff tree (the stand-in keeps none). */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

public class TreeContext
{
}
