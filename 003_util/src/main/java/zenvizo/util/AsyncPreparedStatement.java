/*
 * Records each parameter call as a small replayable action keyed by its parameter index, and lets
 * the pool apply them later on its one real statement. A caller fills an AsyncPreparedStatement on
 * its own thread, then queues it through addBatch(), which hands it to the pool. When the pool
 * calls addToBatch(), every recorded action is replayed on the pool's real statement and that row
 * is added to the real batch. Every other PreparedStatement member either is a no-op or throws, so
 * nothing here touches the database directly.
 */
package zenvizo.util;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

@ClassVersion(date="17/12/2026", reason="First version")
/** <p>A PreparedStatement of an AsyncStatementPool that only records the parameters set on it. Once queued
 * (addBatch() here, or AsyncBatchDB.addBatch(sql)), the pool thread sets them on its real statement with addToBatch().
 * What can't apply to a queued statement (execution, results, options, streams read later on another thread)
 * throws SQLFeatureNotSupportedException.</p>
 */
public class AsyncPreparedStatement implements PreparedStatement
{
	/**
	 * One recorded parameter call, replayed later against the pool's real statement; any
	 * SQLException comes from the driver at replay time, not when the value was set.
	 */
	interface Setter { void set(PreparedStatement ps) throws SQLException; }

	/**
	 * The owner of the real statement that addToBatch() writes into; addBatch() also hands this
	 * object to it and reads its lastPrepStmt.
	 */
	AsyncStatementPool pool;
	/**
	 * Keyed by parameter index, so setting index 1 to 5 and then to 7 keeps only the setter for 7.
	 * Iteration follows HashMap order, not call order, which is harmless because each setter names
	 * its own index.
	 */
	HashMap<Integer,Setter> parameters = new HashMap<>();

	public AsyncPreparedStatement(AsyncStatementPool pool){this.pool = pool;}

	/** Sets the recorded parameters on the pool's real statement and adds them to its batch. */
	void addToBatch() throws SQLException
	{
		// Taken from the pool each time rather than held here, so this object never owns a real
		// statement.
		PreparedStatement ps = pool.getPreparedStatement();
		// The recorded setters are not cleared afterwards, so the same values are still present if
		// this statement is queued or replayed again.
		for(Setter s:parameters.values())
			s.set(ps);
		// Without this call the replayed values would only sit on the real statement and be
		// overwritten by the next row.
		ps.addBatch();
	}

	/** Queues this statement in its pool, like AsyncBatchDB.addBatch(sql) does with the pool's last statement. */
	@Override
	public void addBatch() throws SQLException
	{
		// Queuing is left to the pool; nothing is sent to the database on the caller's thread
		// here.
		pool.addBatch(this);
		// Once this statement is queued, the pool's lastPrepStmt no longer points at it. The check
		// compares identity, so another statement held there is left alone.
		if(pool.lastPrepStmt == this)
			pool.lastPrepStmt = null;
	}

	/**
	 * Only the recorded setters are dropped; the pool's real statement and any rows already queued
	 * are not affected.
	 */
	@Override public void clearParameters(){parameters.clear();}
	/** Nothing to release: the real statement belongs to the pool. */
	@Override public void close(){}

	/**
	 * Replaces any earlier setter for the same index, since HashMap.put overwrites it.
	 */
	private void set(int i,Setter s){parameters.put(i,s);}
	/**
	 * A new exception is built on each call, so every thrower gets its own stack trace.
	 */
	private static SQLException no(){return new SQLFeatureNotSupportedException("Not supported by a queued AsyncPreparedStatement");}

	/**
	 * Each lambda captures its arguments when it is recorded. A mutable argument such as a byte[],
	 * Date or Calendar is captured by reference, so changing it before replay changes the value
	 * that gets stored.
	 */
	@Override public void setNull(int i,int t){set(i,p->p.setNull(i,t));}
	@Override public void setNull(int i,int t,String n){set(i,p->p.setNull(i,t,n));}
	@Override public void setBoolean(int i,boolean v){set(i,p->p.setBoolean(i,v));}
	@Override public void setByte(int i,byte v){set(i,p->p.setByte(i,v));}
	@Override public void setShort(int i,short v){set(i,p->p.setShort(i,v));}
	@Override public void setInt(int i,int v){set(i,p->p.setInt(i,v));}
	@Override public void setLong(int i,long v){set(i,p->p.setLong(i,v));}
	@Override public void setFloat(int i,float v){set(i,p->p.setFloat(i,v));}
	@Override public void setDouble(int i,double v){set(i,p->p.setDouble(i,v));}
	@Override public void setBigDecimal(int i,BigDecimal v){set(i,p->p.setBigDecimal(i,v));}
	@Override public void setString(int i,String v){set(i,p->p.setString(i,v));}
	@Override public void setNString(int i,String v){set(i,p->p.setNString(i,v));}
	/**
	 * The array itself is kept, not copied, so it must not be changed until the row has been
	 * replayed.
	 */
	@Override public void setBytes(int i,byte[] v){set(i,p->p.setBytes(i,v));}
	@Override public void setDate(int i,Date v){set(i,p->p.setDate(i,v));}
	@Override public void setDate(int i,Date v,Calendar c){set(i,p->p.setDate(i,v,c));}
	@Override public void setTime(int i,Time v){set(i,p->p.setTime(i,v));}
	@Override public void setTime(int i,Time v,Calendar c){set(i,p->p.setTime(i,v,c));}
	@Override public void setTimestamp(int i,Timestamp v){set(i,p->p.setTimestamp(i,v));}
	@Override public void setTimestamp(int i,Timestamp v,Calendar c){set(i,p->p.setTimestamp(i,v,c));}
	/**
	 * The object is held until replay, so its value at replay time is what the driver sees.
	 */
	@Override public void setObject(int i,Object v){set(i,p->p.setObject(i,v));}
	@Override public void setObject(int i,Object v,int t){set(i,p->p.setObject(i,v,t));}
	@Override public void setObject(int i,Object v,int t,int s){set(i,p->p.setObject(i,v,t,s));}
	@Override public void setRef(int i,Ref v){set(i,p->p.setRef(i,v));}
	/**
	 * A Blob object is recorded like any value, unlike the InputStream overloads of setBlob below,
	 * which throw.
	 */
	@Override public void setBlob(int i,Blob v){set(i,p->p.setBlob(i,v));}
	@Override public void setClob(int i,Clob v){set(i,p->p.setClob(i,v));}
	@Override public void setNClob(int i,NClob v){set(i,p->p.setNClob(i,v));}
	@Override public void setArray(int i,Array v){set(i,p->p.setArray(i,v));}
	@Override public void setURL(int i,URL v){set(i,p->p.setURL(i,v));}
	@Override public void setRowId(int i,RowId v){set(i,p->p.setRowId(i,v));}
	@Override public void setSQLXML(int i,SQLXML v){set(i,p->p.setSQLXML(i,v));}

	// streams and readers would be read later, on the pool thread, and again on a retry
	@Override public void setAsciiStream(int i,InputStream v,int l) throws SQLException{throw no();}
	/**
	 * Each stream overload throws at once, so a caller learns of the limit at set time rather than
	 * from the pool thread.
	 */
	@Override public void setAsciiStream(int i,InputStream v,long l) throws SQLException{throw no();}
	@Override public void setAsciiStream(int i,InputStream v) throws SQLException{throw no();}
	/**
	 * This deprecated form is refused like the other stream setters.
	 */
	@Override public void setUnicodeStream(int i,InputStream v,int l) throws SQLException{throw no();}
	@Override public void setBinaryStream(int i,InputStream v,int l) throws SQLException{throw no();}
	@Override public void setBinaryStream(int i,InputStream v,long l) throws SQLException{throw no();}
	@Override public void setBinaryStream(int i,InputStream v) throws SQLException{throw no();}
	@Override public void setCharacterStream(int i,Reader v,int l) throws SQLException{throw no();}
	@Override public void setCharacterStream(int i,Reader v,long l) throws SQLException{throw no();}
	@Override public void setCharacterStream(int i,Reader v) throws SQLException{throw no();}
	@Override public void setNCharacterStream(int i,Reader v,long l) throws SQLException{throw no();}
	@Override public void setNCharacterStream(int i,Reader v) throws SQLException{throw no();}
	/**
	 * Reader and stream forms of setClob, setBlob and setNClob are refused, while the forms that
	 * take Clob, Blob or NClob objects are recorded.
	 */
	@Override public void setClob(int i,Reader v,long l) throws SQLException{throw no();}
	@Override public void setClob(int i,Reader v) throws SQLException{throw no();}
	@Override public void setBlob(int i,InputStream v,long l) throws SQLException{throw no();}
	@Override public void setBlob(int i,InputStream v) throws SQLException{throw no();}
	@Override public void setNClob(int i,Reader v,long l) throws SQLException{throw no();}
	@Override public void setNClob(int i,Reader v) throws SQLException{throw no();}

	// execution, results and options belong to the pool's real statement
	@Override public ResultSet executeQuery() throws SQLException{throw no();}
	/**
	 * Execution is refused outright, so this object can only be used for queuing rows.
	 */
	@Override public int executeUpdate() throws SQLException{throw no();}
	@Override public boolean execute() throws SQLException{throw no();}
	@Override public ResultSetMetaData getMetaData() throws SQLException{throw no();}
	@Override public ParameterMetaData getParameterMetaData() throws SQLException{throw no();}
	@Override public ResultSet executeQuery(String sql) throws SQLException{throw no();}
	@Override public int executeUpdate(String sql) throws SQLException{throw no();}
	@Override public int executeUpdate(String sql,int k) throws SQLException{throw no();}
	@Override public int executeUpdate(String sql,int[] k) throws SQLException{throw no();}
	@Override public int executeUpdate(String sql,String[] k) throws SQLException{throw no();}
	@Override public boolean execute(String sql) throws SQLException{throw no();}
	@Override public boolean execute(String sql,int k) throws SQLException{throw no();}
	@Override public boolean execute(String sql,int[] k) throws SQLException{throw no();}
	@Override public boolean execute(String sql,String[] k) throws SQLException{throw no();}
	/**
	 * Only the no-argument addBatch() queues a row; the SQL-text form is refused.
	 */
	@Override public void addBatch(String sql) throws SQLException{throw no();}
	/**
	 * The batch belongs to the pool's real statement, so it can't be cleared from here.
	 */
	@Override public void clearBatch() throws SQLException{throw no();}
	/**
	 * Batches are executed only by the pool.
	 */
	@Override public int[] executeBatch() throws SQLException{throw no();}
	@Override public int getMaxFieldSize() throws SQLException{throw no();}
	@Override public void setMaxFieldSize(int max) throws SQLException{throw no();}
	@Override public int getMaxRows() throws SQLException{throw no();}
	@Override public void setMaxRows(int max) throws SQLException{throw no();}
	@Override public void setEscapeProcessing(boolean enable) throws SQLException{throw no();}
	@Override public int getQueryTimeout() throws SQLException{throw no();}
	@Override public void setQueryTimeout(int seconds) throws SQLException{throw no();}
	@Override public void cancel() throws SQLException{throw no();}
	@Override public SQLWarning getWarnings() throws SQLException{throw no();}
	@Override public void clearWarnings() throws SQLException{throw no();}
	@Override public void setCursorName(String name) throws SQLException{throw no();}
	@Override public ResultSet getResultSet() throws SQLException{throw no();}
	@Override public int getUpdateCount() throws SQLException{throw no();}
	@Override public boolean getMoreResults() throws SQLException{throw no();}
	@Override public boolean getMoreResults(int current) throws SQLException{throw no();}
	@Override public void setFetchDirection(int direction) throws SQLException{throw no();}
	@Override public int getFetchDirection() throws SQLException{throw no();}
	@Override public void setFetchSize(int rows) throws SQLException{throw no();}
	@Override public int getFetchSize() throws SQLException{throw no();}
	@Override public int getResultSetConcurrency() throws SQLException{throw no();}
	@Override public int getResultSetType() throws SQLException{throw no();}
	@Override public int getResultSetHoldability() throws SQLException{throw no();}
	/**
	 * Refused as well, so the pool's connection is not exposed through a queued statement.
	 */
	@Override public Connection getConnection() throws SQLException{throw no();}
	@Override public ResultSet getGeneratedKeys() throws SQLException{throw no();}
	/**
	 * Throws even after close(), because close() does nothing and this object has no closed state.
	 */
	@Override public boolean isClosed() throws SQLException{throw no();}
	@Override public void setPoolable(boolean poolable) throws SQLException{throw no();}
	@Override public boolean isPoolable() throws SQLException{throw no();}
	@Override public void closeOnCompletion() throws SQLException{throw no();}
	@Override public boolean isCloseOnCompletion() throws SQLException{throw no();}
	/**
	 * Both wrapper methods throw, so even isWrapperFor never answers false.
	 */
	@Override public <T> T unwrap(Class<T> iface) throws SQLException{throw no();}
	@Override public boolean isWrapperFor(Class<?> iface) throws SQLException{throw no();}
}
