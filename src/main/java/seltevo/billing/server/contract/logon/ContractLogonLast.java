package seltevo.billing.server.contract.logon;

import java.util.Date;

/**
 * Последняя попытка входа договора в веб (строка contract_logon_last).
 */
public class ContractLogonLast
{
	private Date dateTime;

	public ContractLogonLast(Date dateTime)
	{
		this.dateTime = dateTime;
	}

	public Date getDateTime()
	{
		return dateTime;
	}
}
