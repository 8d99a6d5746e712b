package ru.seltevo.bgbilling.modules.npay.tariff.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.npay.bean.ModuleQuantity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.ModuleServiceTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffTreeNodeHolder;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TreeContext;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.worker.ThreadContext;

public class CalculateModeTariffTreeNode extends ModuleServiceTariffTreeNode<NPayTariffContext, NPayTariffRequest.NPayServiceCost, NPayTariffRequest>
{
    public static final int MODE_MONTH = 0;	// режим помесячного расчета
    public static final int MODE_DAY = 1;	// режим посуточного расчета
    public static final int MODE_YEAR = 2;	// режим годового расчета (в месяц начала услуги)
    public static final int MODE_ADVANCE = 3;//режим авансового платежа (кол-во дней до конца месяца*цену за пакет)
    public static final int MODE_QUARTER = 4;//режим расчета за квартал (месяца: Январь, Апрель, Июль, Октябрь)

    private final int mode;
    private final int calcType;

    public CalculateModeTariffTreeNode(int id, ParameterMap parameterMap)
    {
        super(id, parameterMap);

        // Any value other than day, year, advance or quarter, including a missing one, falls back
        // to monthly mode.
        String modeParam = parameterMap.get("mode", null);
        if ("day".equals(modeParam))
        {
            mode = MODE_DAY;
        }
        else if ("year".equals(modeParam))
        {
            mode = MODE_YEAR;
        }
        else if ("advance".equals(modeParam))
        {
        	mode = MODE_ADVANCE;
        }
        else if ("quarter".equals(modeParam))
        {
        	mode = MODE_QUARTER;
        }
        else
        {
        	mode = MODE_MONTH;
        }

        calcType = parameterMap.getInt("type", 0);
    }

    /* (non-Javadoc)
     * @see ru.seltevo.bgbilling.kernel.tariff.tree.server.ModuleServiceTariffTreeNode#execute(java.lang.Long, java.lang.Long, ru.seltevo.bgbilling.modules.npay.tariff.server.NPayTariffRequest, ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffTreeNodeHolder, ru.seltevo.bgbilling.modules.npay.tariff.server.NPayTariffContext, ru.seltevo.bgbilling.kernel.tariff.tree.server.TreeContext, ru.seltevo.common.worker.ThreadContext)
     */
    @Override
    public int execute(final Long treeNodeId, final Long parentTreeNodeId, final NPayTariffRequest req,
            final TariffTreeNodeHolder holder, final NPayTariffContext context, final TreeContext treeContext,
            ThreadContext workerContext)
    {
        // Each service cost entry for this service is priced in turn. req.serviceCost is
        // reassigned before each call, because the mode methods read and write through it.
        List<NPayTariffRequest.NPayServiceCost> serviceCostList = req.getServiceCost().get( serviceId );
        if ( serviceCostList == null )
            return 0;

        switch (mode)
        {
            case MODE_MONTH:
            {
                int size = serviceCostList.size();
                for ( int i = 0; i < size; i++ )
                {
                    req.serviceCost = serviceCostList.get( i );
                    monthMode( treeNodeId, req, holder, context, treeContext, workerContext );
                }
                break;
            }
            case MODE_DAY:
            {
                int size = serviceCostList.size();
                for ( int i = 0; i < size; i++ )
                {
                    req.serviceCost = serviceCostList.get( i );
                    dayMode( treeNodeId, req, holder, context, treeContext, workerContext );
                }
                break;
            }
            case MODE_YEAR:
            {
                int size = serviceCostList.size();
                for ( int i = 0; i < size; i++ )
                {
                    req.serviceCost = serviceCostList.get( i );
                    yearMode( treeNodeId, req, holder, context, treeContext, workerContext );
                }
                break;
            }
            case MODE_ADVANCE:
            {
                int size = serviceCostList.size();
                for ( int i = 0; i < size; i++ )
                {
                    req.serviceCost = serviceCostList.get( i );
                    advanceMode( treeNodeId, req, holder, context, treeContext, workerContext );
                }
                break;
            }
            case MODE_QUARTER:
            {
            	int size = serviceCostList.size();
            	for ( int i = 0; i < size; i++ )
            	{
            		req.serviceCost = serviceCostList.get( i );
            		quarterMode( treeNodeId, req, holder, context, treeContext, workerContext );
            	}
            	break;
            }
            default:
            	req.addError("Unknown mode");
        }

        // Returns 1 even when the mode is unknown or the service has no entries in the list,
        // except for the null case just above.
        return 1;
    }

    /**
     * Посуточный расчет стоимости услуги
     * @param treeNodeId
     * @param req
     * @param holder
     * @param ctx
     * @param treeContext
     * @param workerContext
     */
    public void dayMode(final Long treeNodeId, NPayTariffRequest req, TariffTreeNodeHolder holder,
            NPayTariffContext ctx, TreeContext treeContext, ThreadContext workerContext)
    {
        Calendar date1 = req.serviceCost.date1;//получаем начальную дату расчета
        Calendar date2 = req.serviceCost.date2;//получаем конечную дату расчета
        Calendar time = req.getTime();//получаем время расчета из запроса
        BigDecimal inCost = req.serviceCost.cost;//получаем предыдущую стоимость
        // Accepted sets are pushed before the per-day child runs and popped afterwards, so sets
        // accepted while pricing each day do not leak into the caller.
        Map<Class<?>, Set<Long>> pushed = req.acceptedSetPush();//сохраняем текущее состояние принятых множеств
        Calendar day = (Calendar) date1.clone();//создаем дату day
        TimeUtils.clear_HOUR_MIN_MIL_SEC(day);//очищаем дату day
        Calendar dayEnd = (Calendar) date1.clone();//создаем дату для расчета конечной даты

        if ( req.isInfoEnabled() )
        	req.addInfo("Day mode: "+req.serviceCost.toString());

        Map<Integer, List<Period>> suspendPeriodMapList = ctx.getSuspendPeriods(req.cid, req.serviceCost.serviceId);
        List<Period> suspendPeriodList = getSuspendPeriodList( suspendPeriodMapList );

        if ( suspendPeriodList == null )
        {
            if ( req.isInfoEnabled() )
                req.addInfo("Service not suspedable");
        }

        // calcType is read from the "type" parameter and defaults to 0.
        Calendar end = calcType == 1 ? ctx.getCurrentDay()
                                     : date2;	// дата последнего дня в расчитываемом периоде

        // The end is never later than date2, even when the current day is past the period.
        if ( TimeUtils.dateBefore(date2, end) )
            end = date2;

        BigDecimal cost = BigDecimal.ZERO;

        ModuleQuantity quantity = ctx.getModuleQuantity( req.serviceCost.serviceId );
        List<Period> quantityPeriodList = quantity != null ? quantity.getPeriodQuantity( req.getConnection(),
                req.cid, req.serviceCost.date1, req.serviceCost.date2 ) : null;

        req.cleardayDetailLog();
        // Each day of the period is priced separately, with the children run once per day. With
        // calcType 1 the run stops at the current day, so only days up to today are charged.
        for(;TimeUtils.dateBeforeOrEq(day, end); day.add(Calendar.DAY_OF_MONTH, 1))
        {
            boolean skipDayBySuspend = checkDayInStatus(ctx, day, suspendPeriodList);//проверяем, активна ли услуга в конкретный день

            if (skipDayBySuspend)//если день не активен, то пропускаем его
            {
                if ( req.isInfoEnabled() ) {
                    req.addInfo("Service "+req.serviceCost.serviceId+" suspended at " + TimeUtils.formatDate(day));
                }
                continue;
            }

            // конец суток: начало дня + 1 день - 1 мс
            dayEnd.setTimeInMillis(day.getTimeInMillis());
            dayEnd.add(Calendar.DAY_OF_MONTH, 1);
            dayEnd.add(Calendar.MILLISECOND, -1);
            assert TimeUtils.compare(day, dayEnd, Calendar.DAY_OF_MONTH) == 0;

            // The request is narrowed to one day, from 00:00 to 23:59:59.999, before the children
            // run. The original dates, time and accepted sets are put back after the loop.
            req.serviceCost.date1 = day;
            req.serviceCost.date2 = dayEnd;
            req.setTime(day);
            req.serviceCost.cost = null;
            //выполняем рекурсивное исполнение узлов
            super.executeChildren(treeNodeId, req, holder, ctx, treeContext, workerContext);

            // If a child yields no cost for any single day, the whole daily sum is discarded. The
            // incoming cost is then restored in the else branch below.
            if (req.serviceCost.cost == null)
            {
                // ошибка
                cost = null;
                break;
            }

            if (req.isInfoEnabled())
            {
            	req.addInfo(TimeUtils.formatDate(day)+"=>"+req.serviceCost.cost);
            }

            if (quantity != null)
            {
                BigDecimal quantityVal = getDayQuantity(day, quantityPeriodList);

                if ( req.isInfoEnabled() )
                    req.addInfo("quantity val="+quantityVal);

                // Each day's cost is multiplied by the number of quantity periods active on that
                // day, so a day with no active period costs zero.
                req.serviceCost.cost = req.serviceCost.cost.multiply(quantityVal, ctx.mc);
            }

            req.setDayDetailLog(day.get(Calendar.DAY_OF_MONTH), req.serviceCost.cost );
            cost = cost.add(req.serviceCost.cost);
        }
        // восстанавливаем изначальные настройки
        req.serviceCost.date1 = date1;
        req.serviceCost.date2 = date2;

        req.serviceCost.cost = cost;
        req.setTime(time);
        req.acceptedSetPop( pushed );

        if (cost != null)
        {
            req.addInfo("process cost="+cost);//лог с полученной стоимостью
            req.serviceCost.cost = cost;
            if ( req.serviceCost.amount != 1 && req.serviceCost.cost != null )
            {
                req.serviceCost.cost = cost.multiply(BigDecimal.valueOf(req.serviceCost.amount), ctx.mc);
            }

            addCloseReplaceServices( req, ctx, suspendPeriodMapList );

            req.setCalculateModeLog(CalculateModeTariffTreeNode.MODE_DAY);
        }
        else
        {
            // восстанавливаем предыдущую стоимость
            req.addInfo("return cost="+inCost);
            req.serviceCost.cost = inCost;
            req.cleardayDetailLog();
        }
    }

    /**
     * Помесячный расчет стоимости услуги
     * @param treeNodeId
     * @param req
     * @param holder
     * @param ctx
     * @param treeContext
     * @param workerContext
     */
    public void monthMode(final Long treeNodeId, NPayTariffRequest req, TariffTreeNodeHolder holder,
            NPayTariffContext ctx, TreeContext treeContext, ThreadContext workerContext)
    {
        Map<Integer, List<Period>> suspendPeriodMapList = ctx.getSuspendPeriods( req.cid,
                req.serviceCost.serviceId);//получаем периоды приостановки услуги, сгруппированные по статусу
        List<Period> suspendPeriodList = getSuspendPeriodList( suspendPeriodMapList );//объединяем периоды приостановки в один список

        Period precalcOpenPeriod = ctx.getPrecalcOpenPeriod();//получаем предварительно открытый период
        /* находим занчение long, в котором каждому биту сопоставлен свой день. Если значение бита 1, то в этот день будет производится расчет, иначе нет*/
        long days = days( ctx, req, suspendPeriodList, precalcOpenPeriod );
        BigDecimal inCost = req.serviceCost.cost;//получаем предыдущую стоимость
        // The number of billable days is exposed to child nodes, which run after this and can
        // prorate by it. Example: a month of 30 days with days 10..12 suspended gives 27.
        req.serviceCost.accountingPeriodDays = Long.bitCount( days );//количество установленных битов - количество дней, в которых производится расчет

        // Child nodes are evaluated at the end of the period, so prices and parameters in force on
        // date2 apply to the whole month.
        req.setTime(req.serviceCost.date2);//устанавливаем дату расчета стоимости услуги
        // Cost is cleared so that after the children run, null means no child priced the service.
        // In that case the incoming cost is restored below.
        req.serviceCost.cost = null;

        //выполняем рекурсивное исполнение узлов
        super.executeChildren(treeNodeId, req, holder, ctx, treeContext, workerContext);

        if (req.serviceCost.cost != null)
        {
            ModuleQuantity quantity = ctx.getModuleQuantity( req.serviceCost.serviceId );
            if  ( quantity != null )
            {
                List<Period> quantityPeriodList =
                        quantity.getPeriodQuantity( req.getConnection(), req.cid,
                                req.serviceCost.date1, req.serviceCost.date2 );
                // The quantity is taken as of the last day of the period, not averaged over it.
                BigDecimal quantityVal = getDayQuantity( req.serviceCost.date2, quantityPeriodList );

                if ( req.isInfoEnabled() )
                    req.addInfo("quantity val="+quantityVal);

                req.serviceCost.cost = req.serviceCost.cost.multiply(quantityVal, ctx.mc);
            }

            if ( req.serviceCost.amount != 1 )
                req.serviceCost.cost = req.serviceCost.cost.multiply(
                        BigDecimal.valueOf( req.serviceCost.amount ), ctx.mc);

            addCloseReplaceServices( req, ctx, suspendPeriodMapList );
            req.setCalculateModeLog(CalculateModeTariffTreeNode.MODE_MONTH);
        }
        else
        {
            // восстанавливаем предыдущую стоимость
            req.addInfo("return cost="+inCost);
            req.serviceCost.cost = inCost;
        }

    }

    private List<Period> getSuspendPeriodList(Map<Integer, List<Period>> suspendPeriodMapList) {
        List<Period> suspendPeriodList = null;
        // Returns null when there are no suspension statuses at all. Callers treat null as meaning
        // the service cannot be suspended and skip the suspension checks.
        if (suspendPeriodMapList.size() > 0)
        {
            suspendPeriodList = new ArrayList<>();
            for (List<Period> e : suspendPeriodMapList.values())
            {
                suspendPeriodList.addAll(e);
            }
        }
        return suspendPeriodList;
    }

    public void quarterMode(final Long treeNodeId, final NPayTariffRequest req, TariffTreeNodeHolder holder,
                            NPayTariffContext ctx, TreeContext treeContext, ThreadContext workerContext) {
        int month = req.serviceCost.date1.get(Calendar.MONTH);
        Calendar prevMonthCalendar = (Calendar) req.serviceCost.date1.clone();
        // Calendar.add rolls the year back, so for January this gives December of the previous
        // year, which is why closedOnMonth compares the year as well.
        prevMonthCalendar.add(Calendar.MONTH, -1);
        // The quarter is charged only in its first month, or in the month right after the service
        // was closed. Every other month is priced at zero.
        if (isFirstInQuarter(month) || closedOnMonth(req.serviceCost, prevMonthCalendar)) {
            // первый месяц квартала (0,3,6,9) или услуга закрыта в предыдущем месяце
            Map<Integer, List<Period>> suspendPeriodMapList = ctx.getSuspendPeriods(req.cid,
                    req.serviceCost.serviceId);
            List<Period> suspendPeriodList = getSuspendPeriodList(suspendPeriodMapList);
            Period precalcOpenPeriod = ctx.getPrecalcOpenPeriod();
            long days = days(ctx, req, suspendPeriodList, precalcOpenPeriod);
            BigDecimal inCost = req.serviceCost.cost;

            req.serviceCost.accountingPeriodDays = Long.bitCount(days);
            req.setTime(req.serviceCost.date2);
            req.serviceCost.cost = null;

            //выполняем рекурсивное исполнение узлов
            super.executeChildren(treeNodeId, req, holder, ctx, treeContext, workerContext);

            if (req.serviceCost.cost != null) {
                ModuleQuantity quantity = ctx.getModuleQuantity(req.serviceCost.serviceId);
                if (quantity != null) {
                    List<Period> quantityPeriodList =
                            quantity.getPeriodQuantity(req.getConnection(), req.cid,
                                    req.serviceCost.date1, req.serviceCost.date2);
                    BigDecimal quantityVal = getDayQuantity(req.serviceCost.date2, quantityPeriodList);

                    if (req.isInfoEnabled())
                        req.addInfo("quantity val=" + quantityVal);

                    req.serviceCost.cost = req.serviceCost.cost.multiply(quantityVal, ctx.mc);
                }

                if (req.serviceCost.amount != 1) {
                    req.serviceCost.cost = req.serviceCost.cost.multiply(
                            BigDecimal.valueOf(req.serviceCost.amount), ctx.mc);
                }

                req.setCalculateModeLog(CalculateModeTariffTreeNode.MODE_QUARTER);
            } else {
                // восстанавливаем предыдущую стоимость
                req.addInfo("return cost=" + inCost);
                req.serviceCost.cost = inCost;
            }
        } else {
            req.serviceCost.cost = BigDecimal.ZERO;
        }
    }

    private static boolean isFirstInQuarter(int month) {
        int[] quarterStartMonths = {0, 3, 6, 9};
        for (int i = 0; i < quarterStartMonths.length; i++) {
            if (quarterStartMonths[i] == month) {
                return true;
            }
        }
        return false;
    }

    private static boolean closedOnMonth(NPayTariffRequest.NPayServiceCost serviceCost, Calendar month) {
        return serviceCost.serviceEnd != null && serviceCost.serviceEnd.get(Calendar.MONTH) == month.get(Calendar.MONTH) && serviceCost.serviceEnd.get(Calendar.YEAR) == month.get(Calendar.YEAR);
    }

    public void yearMode(final Long treeNodeId, final NPayTariffRequest req, TariffTreeNodeHolder holder,
            NPayTariffContext ctx, TreeContext treeContext, ThreadContext workerContext)
    {
        if( req.serviceCost.serviceStart == null )
            return;

        // The annual charge applies only in the month matching the start month of the service; all
        // other months cost zero. The year is not compared, so this happens in that month of every
        // year. When serviceStart is null the incoming cost is left unchanged.
        if( req.serviceCost.serviceStart.get( Calendar.MONTH ) != req.serviceCost.date1.get( Calendar.MONTH ) )
        {
            req.serviceCost.cost = BigDecimal.ZERO;
            return;
        }

        BigDecimal inCost = req.serviceCost.cost;

        req.setTime( req.serviceCost.date2 );

        // As in the other modes, cost is cleared before the children run, and the incoming cost
        // is restored when no child sets one.
        req.serviceCost.cost = null;
        super.executeChildren(treeNodeId, req, holder, ctx, treeContext, workerContext);

        if( req.serviceCost.cost != null )
        {
            if ( req.serviceCost.amount != 1 )
                req.serviceCost.cost = req.serviceCost.cost.multiply(
                        BigDecimal.valueOf( req.serviceCost.amount ), ctx.mc);

            req.setCalculateModeLog(CalculateModeTariffTreeNode.MODE_YEAR);
        }
        else
        {
            // восстанавливаем предыдущую стоимость
            req.addInfo("return cost=" + inCost);
            req.serviceCost.cost = inCost;
        }
    }

    /**
     * Рассчет авансового платежа
     * @param treeNodeId
     * @param req
     * @param holder
     * @param ctx
     * @param treeContext
     * @param workerContext
     */
    public void advanceMode(final Long treeNodeId, NPayTariffRequest req, TariffTreeNodeHolder holder,
            NPayTariffContext ctx, TreeContext treeContext, ThreadContext workerContext)
    {
        Calendar date1 = req.serviceCost.date1;//получаем начальную дату расчета
        Calendar date2 = req.serviceCost.date2;//получаем конечную дату расчета
        BigDecimal inCost = req.serviceCost.cost;//получаем предыдущую стоимость

        if ( req.isInfoEnabled() )
        	req.addInfo("Advance mode: "+req.serviceCost.toString());

        //услуга закрыта, а текущий месяц не совпадает с месяцем начала услуги
        if (req.serviceCost.serviceEnd != null && (req.serviceCost.serviceStart == null || TimeUtils.monthsDelta( req.serviceCost.serviceStart, ctx.getCurrentDay()) != 0))
        {
        	req.serviceCost.cost = BigDecimal.ZERO;
            return;
        }

        Map<Integer, List<Period>> suspendPeriodMapList =
                ctx.getSuspendPeriods(req.cid, req.serviceCost.serviceId);
        List<Period> suspendPeriodList = getSuspendPeriodList( suspendPeriodMapList );

        if ( suspendPeriodList == null )
        {
            if (req.isInfoEnabled())
            	req.addInfo("Service not suspedable");
        }

        // Children price the package once, at date1. That one price is then repeated for every
        // active day below.
        req.setTime(req.serviceCost.date1);

        req.serviceCost.cost = null;

        //выполняем рекурсивное исполнение узлов
        super.executeChildren(treeNodeId, req, holder, ctx, treeContext, workerContext);

        if (req.serviceCost.cost != null)
        {
            if (req.isInfoEnabled())
                req.addInfo("cost => "+req.serviceCost.cost);//лог с полученной стоимостью

            // The amount multiplier is applied to the price of one day, before the days are
            // summed.
            if ( req.serviceCost.amount != 1 && req.serviceCost.cost != null )
            {
                req.serviceCost.cost = req.serviceCost.cost.multiply(BigDecimal.valueOf(req.serviceCost.amount), ctx.mc);
            }

            BigDecimal cost = BigDecimal.ZERO;//создаем переменную с нулевой стоимостью

            Calendar day = (Calendar) date1.clone();//создаем дату day
            TimeUtils.clear_HOUR_MIN_MIL_SEC(day);//очищаем дату day

            // Days are counted up to serviceEnd when it is set, which may run past date2, or else
            // up to date2. Example: a price of 10, start on the 20th, end date2 on the 30th and no
            // suspensions gives 11 × 10 = 110.
            Calendar dateEnd = req.serviceCost.serviceEnd;
            if ( dateEnd == null )
                dateEnd = date2;

            for( ; TimeUtils.dateBeforeOrEq(day, dateEnd); day.add(Calendar.DAY_OF_MONTH, 1))
            {
                boolean skipDayBySuspend = checkDayInStatus(ctx, day, suspendPeriodList);//проверяем, активна ли услуга в конкретный день

                if (skipDayBySuspend)//если день не активен, то пропускаем его
                {
                    if ( req.isInfoEnabled() )
                        req.addInfo("Service "+req.serviceCost.serviceId+" suspended at " + TimeUtils.formatDate(day));
                    continue;
                }

                cost = cost.add(req.serviceCost.cost);
            }
            req.serviceCost.cost = cost;

            req.setCalculateModeLog(CalculateModeTariffTreeNode.MODE_ADVANCE);
        }
        else
        {
            // восстанавливаем предыдущую стоимость
            req.addInfo("return cost="+inCost);
            req.serviceCost.cost = inCost;
        }

    }

    //количество периодов из списка, действующих в день day
    private BigDecimal getDayQuantity(Calendar day, List<Period> periodList)
    {
        int result = 0;

        for (Period per : periodList)
        {
            // A period counts when day lies within its bounds, both ends included. A null bound is
            // treated as open-ended.
            if ( (per.getDateFromCalendar() != null && !TimeUtils.dateBeforeOrEq(per.getDateFromCalendar(), day))
                || (per.getDateToCalendar() != null && !TimeUtils.dateBeforeOrEq(day, per.getDateToCalendar())) )
                continue;

            result++;
        }
        return BigDecimal.valueOf(result);
    }

    /**
     * Возвращает маску дней, в которых производится расчет услуги
     * @param ctx
     * @param req
     * @param suspendPeriodList - список периодов приостановки обслуживания
     * @param precalcOpenPeriod
     * @return - бит которого равен 1, если день попадает в расчитываемый период
     */
    private long days(final NPayTariffContext ctx, final NPayTariffRequest req, final List<Period> suspendPeriodList,
            final Period precalcOpenPeriod)
    {
        assert ( req.serviceCost.date1 != null )
            && ( req.serviceCost.date2 != null )
            && ( TimeUtils.monthsDelta(req.serviceCost.date1, req.serviceCost.date2) == 0 );

        // маска дней
        int day1 = req.serviceCost.date1.get(Calendar.DAY_OF_MONTH);//получаем первый день периода
        int dayCount = req.serviceCost.date2.get(Calendar.DAY_OF_MONTH) - day1 + 1;//получаем количество дней в расчитываемом периоде
        // Mask for days day1..day2 of the month, bit (d-1) standing for day d. Example: date1 on
        // the 3rd and date2 on the 5th give dayCount=3, so 0xFFFFFFFF>>29 = 0b111, shifted left by 2
        // gives bits 2..4. It relies on date1 and date2 lying in the same month, as the assert
        // above states; dayCount must be 1..31 or the shift counts go outside the mask.
        long days = (0xFFFFFFFFL >> (32 - dayCount)) << (day1 - 1);//создаем маску, в которой единицами заполнено столько бит, сколько дней в периоде, и сдвигаем на (day1 - 1) бит

        // маска остановки обслуживания
        long daysSuspended = 0;//переменная, в которой хранится объединение масок дней, в которых услуга была приостановлена
        if (suspendPeriodList != null)//список периодов, в которых обслуживание конкретной услуги/обертки была приостановлена, задан
        {
            int size = suspendPeriodList.size();//получаем количество периодов, в которых обслуживание приостановлено
            for ( int i = 0; i < size; i++ )//проходим по каждому периоду, в котором обслуживание приостановлено.
            {
                Period p = suspendPeriodList.get(i);
                day1 = p.getDateFromCalendar().get(Calendar.DAY_OF_MONTH);//записываем день, с которого обслуживание было приостановлено
                dayCount = p.getDateToCalendar().get(Calendar.DAY_OF_MONTH) - day1 + 1; //количество дней, в которых была приостановлена услуга
                // Only the day-of-month of each suspension bound is used, so every period in the
                // list is treated as lying within the month being calculated. A suspension running
                // from the 10th to the 12th adds bits 9..11.
                daysSuspended |= ((0xFFFFFFFFL >> (32 - dayCount)) << (day1 - 1)); //создаем маску дней приостановки и объединяем ее с предыдущим значением
            }
        }

        long precalcOpened = 0;//предварительно откртые
        if (precalcOpenPeriod != null)
        {
            day1 = precalcOpenPeriod.getDateFromCalendar().get(Calendar.DAY_OF_MONTH);
            dayCount = precalcOpenPeriod.getDateToCalendar().get(Calendar.DAY_OF_MONTH) - day1 + 1;
            precalcOpened = ((0xFFFFFFFFL >> (32 - dayCount)) << (day1 - 1));
        }

        // A day stays billable if it is in the period and either not suspended or inside the
        // pre-opened period. The pre-opened mask therefore overrides suspension, the same rule
        // checkDayInStatus applies day by day.
        days &= (~daysSuspended | precalcOpened);// оставляем дни, в которые обслуживание осуществляется

        return days;
    }

    /**
     * Проверяет находится ли услуга в прекращенном обслуживании или занесен в список предварительно открыты в дату day.
     * @param ctx
     * @param day
     * @param periodList
     * @return true, если услуга в этот день не предоставляется.
     */
    private boolean checkDayInStatus(NPayTariffContext ctx, Calendar day, List<Period> periodList)
    {
        boolean skipDay = false;//переменная, услуга была заблокирована или нет

        if ( periodList != null )//список периодов, в рамках которых обслуживание было приостановлено, задан
        {
            for ( Period period : periodList )//итерируем по списку
            {

                if ( TimeUtils.dateInRange( day, period.getDateFromCalendar(), period.getDateToCalendar() ))//проверяем, находится ли день в списке или нет
                {
                    skipDay = true;//в данный день была приостановлена услуга
                    break;
                }
            }

            Period precalcOpenPeriod = ctx.getPrecalcOpenPeriod();//получаем предварительно открытый период

            // A day inside the pre-opened period is billed even when it is suspended.
            if ( skipDay && precalcOpenPeriod != null )//услуга приостановлена и предварительно открытый период задан
                if (  TimeUtils.dateInRange( day, precalcOpenPeriod.getDateFromCalendar(), precalcOpenPeriod.getDateToCalendar() ))//приостановлена и предварительно открытой
                    skipDay = false;//услуга приостоновлена и открыта

            return skipDay;
        }

        return skipDay;
    }

    /**
     * Добавляет в запрос услуги-обёртки на периоды приостановки услуги,
     * для статусов которых в контексте задана услуга-обёртка.
     *
     * @param req запрос
     * @param ctx контекст расчета услуг
     * @param closePeriodMap периоды приостановки, сгруппированные по статусу
     */
    private void addCloseReplaceServices(NPayTariffRequest req, NPayTariffContext ctx,
            Map<Integer, List<Period>> closePeriodMap)
    {
        Period precalcOpenPeriod = ctx.getPrecalcOpenPeriod();

        if( closePeriodMap != null )
        {
            for( Map.Entry<Integer, List<Period>> me : closePeriodMap.entrySet() )
            {
                Integer status = me.getKey();

                for( Period p : me.getValue() )
                {
                    // Only statuses mapped to a wrapper service with a positive id produce an
                    // extra service cost entry.
                    int wrapServiceId = ctx.getWrapService( req.serviceCost.serviceId, status );

                    if( wrapServiceId > 0 )
                    {
                        // The wrapper service period is the overlap of the suspension with the
                        // calculated period, cut off the day before the pre-opened period starts.
                        // An empty result is skipped.
                        Calendar date1 = TimeUtils.dateBefore( p.getDateFromCalendar(), req.serviceCost.date1 )
                                ? req.serviceCost.date1 : p.getDateFromCalendar();

                        Calendar date2 = TimeUtils.dateBefore( p.getDateToCalendar(), req.serviceCost.date2 )
                                ? p.getDateToCalendar() : req.serviceCost.date2;

                        // если период заканчивается после начала предварительно открытого периода, обрезаем его
                        if( precalcOpenPeriod != null
                                && TimeUtils.dateBefore( precalcOpenPeriod.getDateFromCalendar(), date2 ) )
                            date2 = TimeUtils.getPrevDay( precalcOpenPeriod.getDateFromCalendar() );

                        if( !TimeUtils.dateBeforeOrEq( date1, date2 ) )
                            continue;

                        NPayTariffRequest.NPayServiceCost serviceCost = new NPayTariffRequest.NPayServiceCost( wrapServiceId, req.serviceCost.serviceStart,
                                req.serviceCost.serviceEnd, date1, date2, req.serviceCost.amount );

                        req.addServiceCost( serviceCost );
                    }
                }
            }
        }
    }
}
