/*
 * Event carrying a contract's web login: the HTTP request it came with and the contract id.
 * EventProcessor hands it only to listeners registered on exactly this class.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import javax.servlet.http.HttpServletRequest;

import ru.seltevo.bgbilling.kernel.event.Event;

/**
 * Договор contractId вошел в веб-интерфейс запросом request.
 */
public class ContractWebLoginEvent
	extends Event
{
	private final HttpServletRequest request;
	private final int contractId;

	public ContractWebLoginEvent(HttpServletRequest request, int contractId)
	{
		this.request = request;
		this.contractId = contractId;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public int getContractId()
	{
		return contractId;
	}
}
