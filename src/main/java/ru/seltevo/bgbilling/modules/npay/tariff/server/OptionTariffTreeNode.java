/*
 * Gates a tariff tree branch on a contract tariff option: it counts the option over the service
 * period and does nothing, returning 0, unless an option is configured and the count is positive.
 * Otherwise it calls the base execute, then takes req.serviceCost.cost as that call left it and,
 * by mode, keeps it, scales it by the covered share of the period, or multiplies it by the count.
 * With add set, that result is added to the cost present before the node ran; otherwise it
 * replaces it.
 */
package ru.seltevo.bgbilling.modules.npay.tariff.server;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.AbstractTariffRequest;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffContext;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffTreeNodeHolder;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TreeContext;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Узел дерева тарификации предоставления опции.
 */
public class OptionTariffTreeNode
        extends TariffTreeNode<AbstractTariffRequest<?>, TariffContext, TreeContext, ThreadContext>
{
    /**
     * A mode value not listed here uses the millisecond count like MODE_PROPORTIONAL but leaves
     * the cost unscaled like MODE_ON.
     */
    private static final int MODE_ON = 0;
    private static final int MODE_PROPORTIONAL = 1;
    private static final int MODE_PROPORTIONAL_COUNT = 2;

    private final Integer option;
    private final int mode;
    private final boolean add;

    public OptionTariffTreeNode(int id, ParameterMap parameterMap)
    {
        super(id, parameterMap);
        // A missing option gives -1, which execute treats as no option.
        this.option = parameterMap.getInt("option", -1);
        // add is true only for a positive value; missing or 0 means this node's cost replaces the
        // earlier one.
        this.add = parameterMap.getInt("add", -1) > 0;
        this.mode = parameterMap.getInt("mode", MODE_ON);
    }

    @Override
    public int execute(final Long treeNodeId, final Long parentTreeNodeId, final AbstractTariffRequest<?> req, final TariffTreeNodeHolder holder, final TariffContext ctx,
                       final TreeContext treeContext, ThreadContext workerContext)
    {
        if( option > 0 )
        {
            final ContractTariffOptionList options = ctx.getContractTariffOptionList(req.getConnectionSet(), req.cid);
            // The period runs to the end of its last day, also where a service's end date gives it.
            final Calendar date2 = TimeUtils.clear_HOUR_MIN_MIL_SEC((Calendar)req.serviceCost.date2.clone());
            // E.g. a date2 of 31 March becomes 31 March 23:59:59.999 after these two steps.
            date2.add(Calendar.DAY_OF_MONTH, 1);
            date2.add(Calendar.MILLISECOND, -1);
            long count;
            switch(mode)
            {
                case OptionTariffTreeNode.MODE_ON:
                case OptionTariffTreeNode.MODE_PROPORTIONAL_COUNT:
                    count = options.count(option, TimeUtils.convertCalendarToDate(req.serviceCost.date1), TimeUtils.convertCalendarToDate(date2));
                    break;
                case OptionTariffTreeNode.MODE_PROPORTIONAL:
                default:
                    // The millisecond-based count is what MODE_PROPORTIONAL divides by the period
                    // length below.
                    count = options.countMillis(option, TimeUtils.convertCalendarToDate(req.serviceCost.date1), TimeUtils.convertCalendarToDate(date2));
                    break;
            }

            if( count > 0 )
            {
                // Saved before the base call, which can overwrite req.serviceCost.cost; add mode
                // needs it.
                final BigDecimal parentCost = req.serviceCost.cost;

                super.execute(treeNodeId, parentTreeNodeId, req, holder, ctx, treeContext, workerContext);

                // A null cost after the base call counts as zero.
                BigDecimal cost = req.serviceCost.cost != null ? req.serviceCost.cost : BigDecimal.ZERO;
                switch(mode)
                {
                    case OptionTariffTreeNode.MODE_ON:
                    default:
                        break;
                    case OptionTariffTreeNode.MODE_PROPORTIONAL:
                        // Both sides are turned into whole seconds after adding 1; e.g. a 30-day
                        // period from midnight gives (2591999999+1)/1000 = 2592000, and a count of
                        // 1295999999 gives 1296000, so a cost of 100 becomes 50.
                        count = (count + 1) / 1000;
                        cost = cost.multiply(BigDecimal.valueOf(count), ctx.mc).
                                divide(BigDecimal.valueOf((date2.getTimeInMillis() - req.serviceCost.date1.getTimeInMillis() + 1) / 1000), ctx.mc);
                        break;
                    case OptionTariffTreeNode.MODE_PROPORTIONAL_COUNT:
                        // E.g. a cost of 20 with count 3 gives 60.
                        cost = cost.multiply(BigDecimal.valueOf(count), ctx.mc);
                        break;
                }

                // With add off, or no cost before this node, the node's cost stands alone.
                if (add && parentCost != null)
                {
                    req.serviceCost.cost = parentCost.add(cost, ctx.mc);
                }
                else
                {
                    req.serviceCost.cost = cost;
                }

                return 1;
            }
        }

        return 0;
    }

    /**
     * Makes no change to the request and reports 1.
     */
    protected int executeImpl(Long treeNodeId, Long parentTreeNodeId, AbstractTariffRequest<?> req, TariffContext ctx, TreeContext treeContext, ThreadContext workerContext)
    {
        return 1;
    }

}
