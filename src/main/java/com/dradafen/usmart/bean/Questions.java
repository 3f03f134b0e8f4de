/*
 * Lazily created single store of Question records, built on DataStorageImpl and adding lookups by
 * qid. Both contains and getById compare records by qid rather than by identity.
 */
package com.dradafen.usmart.bean;

public class Questions extends DataStorageImpl<Question> {
	private static Questions mThis;

	private Questions() {
	}

	public static Questions getInstance() {
		if (mThis == null) {
			mThis = new Questions();
		}

		return mThis;
	}

	@Override
	public boolean contains(Question question) {
		synchronized (this) {
			// Treats two questions with the same qid as the same record, delegating the field
			// lookup to the superclass.
			return super.contains("qid", question.qid);
		}
	}

	/**
	 * Linear scan that returns the first match or null; every stored qid must be non-null, because
	 * equals is called on it.
	 */
	public Question getById(String qid)
	{
		for (int i = 0; i < size(); i++) {
			if (get(i).qid.equals(qid)) {
				return get(i);
			}
		}
		return null;
	}
}
