package com.fenvotra.mobileeconomist;

/**
 * Public mutable fields are filled in by callers. Only economist is fixed at construction.
 */
public class AccountRecord 
{
	public AccountRecord(MobileEconomist economist)
	{
		this.economist = economist;
	}
	
	final MobileEconomist economist;
	
	public String name;
	public double amount;	
	public double total;
}
