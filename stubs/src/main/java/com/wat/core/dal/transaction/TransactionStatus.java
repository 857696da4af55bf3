package com.wat.core.dal.transaction;

/**
 * Stand-in for the missing HIS framework: handed to a transaction callback, which never uses it.
 */
public interface TransactionStatus {
}
