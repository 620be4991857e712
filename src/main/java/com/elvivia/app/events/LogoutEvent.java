/*
 * Event carrying the customer who just logged out, for subscribers.
 */
package com.elvivia.app.events;

import com.elvivia.app.models.Customer;

public class LogoutEvent
{
	public Customer customer;

	public LogoutEvent(Customer customer)
	{
		this.customer = customer;
	}
}
