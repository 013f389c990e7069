package zenvizo.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@ClassVersion(date="17/12/2026", reason="First version")
/** <p>The statements of one connection for AsyncSyncBatchDB: one real PreparedStatement per sql, which is also
 * the mutex of that sql, and the count of rows added to its batch and not yet executed.</p>
 */
public class AsyncBatchContainer
{
	AsyncBatchDB asyncBatchDB;
	Connection connection;
	ConcurrentHashMap<String,PreparedStatement> statements = new ConcurrentHashMap<>();
	// pending rows per sql, changed under the statement's lock
	ConcurrentHashMap<String,Integer> pending = new ConcurrentHashMap<>();

	public AsyncBatchContainer(AsyncBatchDB abdb,Connection con)
	{
		asyncBatchDB = abdb;
		connection = con;
	}

	/** Called under the lock of AsyncSyncBatchDB: the statement is prepared once per sql. */
	public PreparedStatement getPreparedStatement(String sql) throws SQLException
	{
		PreparedStatement ps = statements.get(sql);
		if(ps == null)
		{
			ps = connection.prepareStatement(sql);
			statements.put(sql,ps);
		}
		return ps;
	}

	/** @return the statement of sql, null for an unknown sql. */
	public Object getMutex(String sql)
	{
		return statements.get(sql);
	}

	/** Adds the current parameters of the sql's statement to its batch, executed at once when not asynchronous. */
	public void addBatch(String sql) throws SQLException
	{
		PreparedStatement ps = statements.get(sql);
		if(ps == null)
			throw new IllegalStateException("Statement not initialized for " + connection + " and " + sql);
		synchronized(ps)
		{
			ps.addBatch();
			pending.merge(sql,1,Integer::sum);
			if(!asyncBatchDB.getAsynchronous())
				execute(sql,ps);
		}
	}

	/** Executes every statement that has pending rows, under its mutex. */
	public void executeBatch() throws SQLException
	{
		for(Map.Entry<String,PreparedStatement> e:statements.entrySet())
		{
			synchronized(e.getValue())
			{
				if(pending.containsKey(e.getKey()))
					execute(e.getKey(),e.getValue());
			}
		}
	}

	private void execute(String sql,PreparedStatement ps) throws SQLException
	{
		int size = pending.remove(sql);
		long start = System.currentTimeMillis();
		ps.executeBatch();
		if(asyncBatchDB.getDebug())
			asyncBatchDB.trace("AsyncBatchContainer.executeBatch " + sql + " batch size " + size + " in " + (System.currentTimeMillis() - start) + " ms");
		int delta = asyncBatchDB.getLagging(start);
		if(delta > 0)
			asyncBatchDB.warning("Storage lagging in " + sql + " batch size " + size + " for " + (delta / 1000) + "s exceeds " + (asyncBatchDB.getLaggingMaxDuration() / 1000) + "s!");
	}

	/** @return true when no statement has pending rows. */
	public boolean isEmpty()
	{
		return pending.isEmpty();
	}

	/** @return the count of statements. */
	public int size()
	{
		return statements.size();
	}

	/** Closes and forgets the statement of sql, with its pending rows.
	 * @return the statement, null for an unknown sql.
	 */
	public PreparedStatement removeStatement(String sql)
	{
		PreparedStatement ps = statements.remove(sql);
		pending.remove(sql);
		if(ps != null)
			try{ps.close();}catch(SQLException e){}
		return ps;
	}

	/** Closes every statement. */
	public void close()
	{
		for(String sql:statements.keySet())
			removeStatement(sql);
	}
}
