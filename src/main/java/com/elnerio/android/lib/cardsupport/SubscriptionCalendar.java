/*
 * Computes a subscription's next payment date as now plus period number times recurrence, counted
 * in the subscription's unit. Returns null when there is no subscription.
 */
package com.elnerio.android.lib.cardsupport;

import com.elnerio.android.lib.model.ZooZSubscription;

import java.util.Calendar;

public final class SubscriptionCalendar {

	public static Calendar getNextDate(ZooZSubscription subscription) {
		
		Calendar nextPaymentDate = null;
		
		if (subscription != null) {
			
			final Calendar startDate = Calendar.getInstance();
			
			int field = -1;
			switch (subscription.getPeriodUnit()) {
			
				case day:
					field = Calendar.DATE;
					break;
				case week:
					field = Calendar.WEEK_OF_YEAR;
					break;
				case month:
					field = Calendar.MONTH;
					break;
				case year:
					field = Calendar.YEAR;
					break;
			}
			
			if (field != -1) {
				// Example: unit month, period number 1 and recurrence 3 give a date three months
				// from now; Calendar.add rolls over into later years as needed.
				final int number = subscription.getPeriodNumber() * subscription.getRecurrence();
				startDate.add(field, number);
				
				nextPaymentDate = startDate;
			}
		}
		
		return nextPaymentDate;
	}
}
