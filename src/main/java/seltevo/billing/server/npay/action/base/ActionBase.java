/*
 * Abstract base for the npay actions; it adds nothing to the shared server ActionBase.
 */
package seltevo.billing.server.npay.action.base;

public abstract class ActionBase
    extends seltevo.billing.server.ActionBase
{}
