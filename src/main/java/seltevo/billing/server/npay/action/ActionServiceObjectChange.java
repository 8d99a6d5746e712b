/*
 * Holds the recalculation step that runs after a service object changes. recalculate picks a start
 * date from the recalculation type and the closed period. It then adds one Recalculator task for
 * the contract per month, up to the current month.
 */
package seltevo.billing.server.npay.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.npay.Recalculator;
import seltevo.billing.server.npay.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

/**
 * Базовое действие с параметрами перерасчета начислений при изменении услуг
 * в объекте
 *
 */
public class ActionServiceObjectChange extends ActionBase {

    /**
     * пересчитывать все месяцы, начиная с даты, где произошло изменение в
     * сцепке/услуге
     */
    final int ALL_MONTHS = 1;

    /**
     * пересчитывать только текущий месяц
     */
    final int CURRENT_MONTH_ONLY = 2;

    @Override
    public void doAction() throws Exception {
        // заглушка
    }

    /**
     * Пересчитать абонплату договора начиная с даты изменения
     */
    protected void recalculate(Date recalcFrom, int recalcType, String taskComment) {
        // Only CURRENT_MONTH_ONLY changes the start, here to the 1st of this month with the time
        // cleared. Any other value, ALL_MONTHS included, keeps recalcFrom as given.
        if (recalcType == CURRENT_MONTH_ONLY) {
            Calendar firstDayOfMonth = new GregorianCalendar();
            firstDayOfMonth.set(Calendar.DAY_OF_MONTH, 1);
            firstDayOfMonth = TimeUtils.clear_HOUR_MIN_MIL_SEC(firstDayOfMonth);
            recalcFrom = firstDayOfMonth.getTime();
        }

        Date closedDate = TimeUtils.convertCalendarToDate(ClosedDateChecker.getInstance().getClosePeriodDate(1));
        // A start earlier than the closed-period date is raised to that date.
        if (closedDate != null) {
            recalcFrom = TimeUtils.dateBefore(recalcFrom, closedDate)
                    ? closedDate : recalcFrom;
        }

        Calendar now = new GregorianCalendar();
        Calendar from = TimeUtils.convertDateToCalendar(recalcFrom);
        RunTaskDataManager rtdm = new RunTaskDataManager(con);
        // The do-while adds at least one task, even when from is already past now. It continues
        // while now is not in an earlier month than from, so a start two months back gives three
        // tasks.
        do {
            rtdm.addTask(new Recalculator(mid, from,
                    setup.get("auto.recalculate.email", null),
                    moduleSetup.getInt("auto.recalculate.email.service.set", 0),
                    String.valueOf(cid), taskComment));
            from.add(Calendar.MONTH, 1);
        } while (TimeUtils.monthsDelta(from, now) >= 0);
    }
}
