/*
 * Describes a recurring charge: a period unit and count, how many times it recurs, and whether the
 * end date is shown. It also holds an id, a display id and a status that are filled in later. The
 * constructor checks its arguments in order and throws IllegalArgumentException for the first bad
 * one; the setters do not repeat those checks.
 */
package com.elnerio.android.lib.model;

import com.elnerio.android.lib.model.types.PeriodUnit;
import com.elnerio.android.lib.model.enums.SubscriptionStatus;

import java.io.Serializable;

public class ZooZSubscription implements Serializable {
	private static final long serialVersionUID = -61273027373185613L;
	
	private int subscriptionDisplayId;

	private PeriodUnit periodUnit;
	private int periodNumber;
	private int recurrence;
	private String subscriptionId;
	private SubscriptionStatus subscriptionStatus;
	/**
	 * Read-only after construction, as there is no setter.
	 */
	private boolean displayEndDate;

	public ZooZSubscription(String periodUnitName, int periodNumber,
			int recurrence, boolean displayEndDate) {
		if (periodUnitName == null)
			throw new IllegalArgumentException(
					"ZooZSubscription period unit is mandatory");
		if (periodNumber == 0)
			throw new IllegalArgumentException(
					"ZooZSubscription period number is mandatory");
		// Example: recurrence 1 throws here, while 2 passes.
		if (recurrence <= 1)
			throw new IllegalArgumentException(
					"ZooZSubscription recurrence must be more than 1");

		// Runs after the checks above, so a null name never reaches valueOf; any exception from
		// valueOf becomes the invalid periodUnit message.
		try {
			this.periodUnit = PeriodUnit.valueOf(periodUnitName);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid value for periodUnit.");
		}
		this.periodNumber = periodNumber;
		this.recurrence = recurrence;
		this.displayEndDate = displayEndDate;
	}

	public PeriodUnit getPeriodUnit() {
		return periodUnit;
	}

	public void setPeriodUnit(PeriodUnit periodUnit) {
		this.periodUnit = periodUnit;
	}

	public int getPeriodNumber() {
		return periodNumber;
	}

	public void setPeriodNumber(int periodNumber) {
		this.periodNumber = periodNumber;
	}

	public int getRecurrence() {
		return recurrence;
	}

	public void setRecurrence(int recurrence) {
		this.recurrence = recurrence;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public SubscriptionStatus getSubscriptionStatus() {
		return subscriptionStatus;
	}

	public void setSubscriptionStatus(SubscriptionStatus subscriptionStatus) {
		this.subscriptionStatus = subscriptionStatus;
	}

	public int getSubscriptionDisplayId() {
		return subscriptionDisplayId;
	}

	public void setSubscriptionDisplayId(int subscriptionDisplayId) {
		this.subscriptionDisplayId = subscriptionDisplayId;
	}

	public boolean isDisplayEndDate() {
		return displayEndDate;
	}
}
