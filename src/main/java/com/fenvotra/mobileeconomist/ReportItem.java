/*
 * Holds one report line: a key with its amount and change, bound to one MobileEconomist instance.
 */
package com.fenvotra.mobileeconomist;

/**
 * Public mutable fields are filled in by callers. Only economist is fixed at construction.
 */
public class ReportItem 
{
	public ReportItem(MobileEconomist economist)
	{
		this.economist = economist;
	}
	
	final MobileEconomist economist;
	
	public String key;
	public double amount;	
	public double change;
}
