package seltevo.billing.server.contract.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Договор: строка таблицы contract (title - логин веб-доступа, date1/date2 - период действия,
 * superId - супердоговор суб-договора).
 */
public class Contract
	extends Id
{
	private String title;
	private int status;
	private Date dateFrom;
	private Date dateTo;
	private int superId;
	private boolean isSuper;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * Дата начала договора (date1).
	 */
	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom(Date dateFrom)
	{
		this.dateFrom = dateFrom;
	}

	/**
	 * Дата окончания договора (date2), null - без окончания.
	 */
	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo(Date dateTo)
	{
		this.dateTo = dateTo;
	}

	/**
	 * Код супердоговора, больше 0 у суб-договора.
	 */
	public int getSuperId()
	{
		return superId;
	}

	public void setSuperId(int superId)
	{
		this.superId = superId;
	}

	public boolean isSuper()
	{
		return isSuper;
	}

	public void setSuper(boolean isSuper)
	{
		this.isSuper = isSuper;
	}

	/**
	 * Независимый договор: ни супердоговор, ни суб-договор.
	 */
	public boolean isIndepend()
	{
		return !isSuper && superId <= 0;
	}
}
