/*
 * Runs the npay charge calculation as a task for one module. The constructors fix the calculation
 * moment and the filters, createTask turns them into a configured Calculator, and executeTask runs
 * it and then mails a timing report when an address was given.
 */
package seltevo.billing.server.npay;

import seltevo.billing.server.task.bean.RunTaskRecalculator;
import seltevo.billing.server.util.MailMsg;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;

public class Recalculator extends RunTaskRecalculator<ru.seltevo.bgbilling.modules.npay.server.Calculator>
{
	private int serviceSet;
	private String cids;
	private String comment;
	/**
	 * When false, the task config gets "detail=0"; constructors without this flag leave it false.
	 */
	private boolean detail;
	/**
	 * Contract group bit mask passed on to the calculator; constructors that omit it leave it at
	 * 0.
	 */
	private long contractGroups;

	public Recalculator(int mid, Calendar dt, String email, int serviceSet, String cids, String comment)
	{
		super(mid, dt, email);

		Calendar now = new GregorianCalendar();
		// When TimeUtils.monthsDelta finds zero months between dt and now, the run is dated now;
		// otherwise it is moved to the last day of dt's month.
		if(TimeUtils.monthsDelta(dt, now) == 0) 
			this.dt = now;
		else
		{
			// Cloned so that changing the day does not alter the caller's Calendar.
			Calendar endDay = (Calendar)dt.clone();
			endDay.set(Calendar.DAY_OF_MONTH, endDay.getActualMaximum(Calendar.DAY_OF_MONTH));
			this.dt = endDay;
		}
		this.serviceSet = serviceSet;
		this.cids = cids;
		this.comment = comment;		
		// Hour 23 places the moment late in the chosen day, for both the "now" and the month-end
		// case.
		this.dt.set(Calendar.HOUR_OF_DAY, 23);	
	}
	
	public Recalculator(int mid, Calendar dt, String email, int serviceSet,String cids,long contractGroups,String comment)
	{
		this(mid, dt, email, serviceSet,  cids,comment);
		this.contractGroups = contractGroups;		
	}
	
	public Recalculator(int mid, Calendar dt, String email, int serviceSet,String cids,String comment,boolean detail)
	{
		this(mid,dt,email,serviceSet,cids,comment);
		this.detail = detail;		
	}
	
	public Recalculator(int mid, Calendar dt, String email, int serviceSet,String cids,long contractGroups,String comment,boolean detail)
	{
		this(mid,dt,email,serviceSet,cids,contractGroups,comment);
		this.detail = detail;			
	}

	public void executeTask()
	{
		try
		{
			long start = System.currentTimeMillis();
			log.info("PaymentRecalculator time: " + TimeUtils.format(dt, "dd.MM.yyyy HH"));
			ru.seltevo.bgbilling.modules.npay.server.Calculator calculator = createTask();
			calculator.startTask();
			long end = System.currentTimeMillis();
			if(email != null)
			{
				StringBuffer report = new StringBuffer("Начисление абонплат завершено\n");
				report.append("Время: ");
				// Elapsed milliseconds are divided down to whole seconds before formatting.
				report.append(TimeUtils.formatDeltaTime((end - start)/1000L));
				MailMsg msg = new MailMsg(setup);
				msg.sendMessage(email, "Начисление абонплат завершено", report.toString());			
			}
		}
		catch(Exception ex)
		{
			// Failures are logged as errors and not rethrown, so no report mail is sent for a failed run.
			log.error(ex.getMessage(), ex);
		}
	}
	
	@Override
	protected ru.seltevo.bgbilling.modules.npay.server.Calculator createTask()
	{
		ru.seltevo.bgbilling.modules.npay.server.Calculator calculator = new ru.seltevo.bgbilling.modules.npay.server.Calculator();
		calculator.setExecutingTime(dt);
		// Config entries are joined by newlines, and "detail=0" appears only when detail is false;
		// e.g. mid 5 and set 2 without detail give "mid=5\nservice.set=2\ndetail=0\ncomment=...".
		calculator.initTask(Setup.getSetup(), 0, "mid="+mid+"\nservice.set="+serviceSet+(detail ? "" : "\ndetail=0")+"\ncomment="+comment);
		calculator.setCids(cids);
		calculator.setGroups(contractGroups);
		return calculator;
	}
}
