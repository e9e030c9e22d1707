package com.fenvotra.mobileeconomist;

import java.util.Comparator;

/**
 * Sorts records by descending amount.
 */
class ItemComparator implements Comparator {
	final MobileEconomist economist;
	ItemComparator(MobileEconomist economist) {
		this.economist = economist;
	}
	/**
	 * The greater amount sorts first; equal amounts return 0.
	 */
	public int compareItems(AccountRecord expense, AccountRecord other) {
		if(expense.amount > other.amount) {
			return -1;
		} else if(expense.amount < other.amount) {
			return 1;
		} else {
			return 0;
		}
	}
	public int compare(Object expense, Object other) {
		return compareItems((AccountRecord)expense, (AccountRecord)other);
	}
}
