/*
 * Work that Transaction.execute runs between binding a connection and committing; its return value
 * is passed back.
 */
package cn.com.telsadex.jdbc;

/**
 * 实现此接口来执行事务逻辑，同时返回操作结果
 */
public interface TransactionCallback {

    Object doInTransaction();

}
