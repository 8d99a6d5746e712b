/* Stand-in for the billing host: a date period; a null end is open. */
package ru.seltevo.common.model;

import java.util.Calendar;
import java.util.Date;

import ru.seltevo.common.TimeUtils;

public class Period
{
    private Date dateFrom;
    private Date dateTo;

    public Period()
    {
    }

    public Period( Date dateFrom, Date dateTo )
    {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    public Calendar getDateFromCalendar()
    {
        return TimeUtils.convertDateToCalendar( dateFrom );
    }

    public Calendar getDateToCalendar()
    {
        return TimeUtils.convertDateToCalendar( dateTo );
    }
}
