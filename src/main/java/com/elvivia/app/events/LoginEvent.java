/*
 * Event carrying the customer who just logged in, for subscribers.
 */
package com.elvivia.app.events;

import com.elvivia.app.models.Customer;

public class LoginEvent
{
	public Customer customer;

	public LoginEvent(Customer customer)
	{
		this.customer = customer;
	}
}
