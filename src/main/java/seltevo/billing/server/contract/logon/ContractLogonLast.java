package seltevo.billing.server.contract.logon;

import java.util.Date;

/**
 * Последняя попытка входа договора в веб (строка contract_logon_last) со счётчиками удачных и
 * неудачных входов.
 */
public class ContractLogonLast
{
	private int contractId;
	private Date dateTime;
	private String ip;
	private int okCount;
	private int errorCount;

	public ContractLogonLast(int contractId, Date dateTime, String ip, int okCount, int errorCount)
	{
		this.contractId = contractId;
		this.dateTime = dateTime;
		this.ip = ip;
		this.okCount = okCount;
		this.errorCount = errorCount;
	}

	public int getContractId()
	{
		return contractId;
	}

	public Date getDateTime()
	{
		return dateTime;
	}

	public String getIp()
	{
		return ip;
	}

	public int getOkCount()
	{
		return okCount;
	}

	public int getErrorCount()
	{
		return errorCount;
	}
}
