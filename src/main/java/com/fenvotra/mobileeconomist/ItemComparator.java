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
	 * Any pair that is not strictly greater, equal amounts included, returns 1.
	 */
	public int compareItems(AccountRecord expense, AccountRecord other) {
		if(expense.amount > other.amount) {
			return -1;
		} else {
			return 1;
		}
	}
	public int compare(Object expense, Object other) {
		return compareItems((AccountRecord)expense, (AccountRecord)other);
	}
}
