package com.wat.core.dal.transaction.support;

import com.wat.core.dal.transaction.TransactionStatus;

/**
 * Stand-in for the missing HIS framework: the work of one transaction. A flag set during the
 * work, for which doInException answers true, rolls the transaction back.
 */
public abstract class AbstractTransactionCallback {
	private int exceptionFlag;

	public abstract Object doInTransaction(TransactionStatus status);

	public boolean doInException() {
		return true;
	}

	public void setExceptionFlag(int flag) {
		exceptionFlag = flag;
	}

	public int getExceptionFlag() {
		return exceptionFlag;
	}
}
