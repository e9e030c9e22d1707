/*
 * Orders report items by amount, largest first, for sorting calls that take a raw Comparator;
 * compare casts both arguments to ReportItem and delegates to compareItems.
 */
package com.fenvotra.mobileeconomist;

import java.util.Comparator;

class ItemComparator implements Comparator {
	final MobileEconomist economist;
	ItemComparator(MobileEconomist economist) {
		this.economist = economist;
	}
	/**
	 * The greater amount sorts first; equal amounts return 0.
	 */
	public int compareItems(ReportItem item, ReportItem other) {
		if(item.amount > other.amount) {
			return -1;
		} else if(item.amount < other.amount) {
			return 1;
		} else {
			return 0;
		}
	}
	public int compare(Object item, Object other) {
		return compareItems((ReportItem)item, (ReportItem)other);
	}
}
