package com.fenvotra.mobileeconomist;

/**
 * Mutable holder for two public String fields, both null until assigned.
 */
public class StringPair 
{
	public String first;
	public String second;
}
