package zenvizo.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import org.apache.log4j.Logger;

import zenvizo.server.Manager;

@ClassVersion(date="17/12/2026", reason="First version")
/** <p>Inserts/updates queued by the callers and executed in batches apart from their thread
 * (AsyncRealBatchDB: one pool thread per connection and sql, AsyncSyncBatchDB: a timer and one container per connection).</p>
 * <p>The dynamic properties are read per name in lower case: asyncdb.debug.&lt;name&gt; by both; asyncdb.period.&lt;name&gt;, asyncdb.batch-size.&lt;name&gt;,
 * asyncdb.batch-exec-retry.&lt;name&gt; (and in AsyncStatementPool asyncdb.batch-exec-retry-pause.&lt;name&gt;) by AsyncRealBatchDB only;
 * AsyncSyncBatchDB keeps the period and batch size set by its setters, and makes no retries.</p>
 */
public interface AsyncBatchDB
{
	String NL = System.lineSeparator();

	PreparedStatement getPreparedStatement(Connection con,String sql) throws SQLException;
	PreparedStatement getPreparedStatement(String sql) throws SQLException;
	PreparedStatement getSyncPreparedStatement(Connection con,String sql) throws SQLException;
	PreparedStatement getSyncPreparedStatement(String sql) throws SQLException;
	Object getMutex(Connection con,String sql);
	Object getMutex(String sql);
	Connection getUniqueConnection();
	void setAsynchronous(boolean asynchronous);
	boolean getAsynchronous();
	void setDebug(boolean enabled);
	void setName(String name);
	String getName();
	String getLoggerName();
	void setExecutePeriod(int period);
	int getExecutePeriod();
	void setBatchSize(int size);
	int getBatchSize();
	void setBatchExecRetry(int retries);
	int getBatchExecRetry();
	void addBatch(Connection con,String sql) throws SQLException;
	void addBatch(String sql) throws SQLException;
	void start();
	void stop();
	void close(Connection con);

	/** @return a connection of the data source ds, from the Manager. */
	default Connection createConnection(String ds) throws Exception
	{
		return Manager.getInstance().getConnection(ds);
	}

	/** @return true when the dynamic property asyncdb.debug.&lt;name in lower case&gt; is "true". */
	default boolean getDebug()
	{
		return "true".equals(DynamicConfigProperties.getProperty("asyncdb.debug." + String.valueOf(getName()).toLowerCase()));
	}

	private Logger logger()
	{
		return Logger.getLogger(Objects.toString(getLoggerName(),"asyncdb"));
	}

	default void trace(String msg){logger().trace(msg);}
	default void debug(String msg){logger().debug(msg);}
	default void warning(String msg){logger().warn(msg);}
	default void error(String msg,Throwable x){logger().error(msg,x);}

	/** @return the execute period in ms, beyond which an execution is lagging. */
	default int getLaggingMaxDuration(){return getExecutePeriod();}

	/** @return the ms elapsed since start when they exceed getLaggingMaxDuration(), else 0. */
	default int getLagging(long start)
	{
		long elapsed = System.currentTimeMillis() - start;
		return elapsed > getLaggingMaxDuration() ? (int)elapsed : 0;
	}

	/** The workload of the mains: starts db, creates the table ASYNCDB_TEST when missing, queues 40 inserts,
	 * waits past the execute period and prints the count of the rows stored.
	 * @return the count of this run's rows found in ASYNCDB_TEST.
	 */
	static int test(AsyncBatchDB db) throws Exception
	{
		int rows = 40;
		long run = System.currentTimeMillis();
		db.start();
		Connection con = db.getUniqueConnection();
		try(ResultSet rs = con.getMetaData().getTables(null,null,"ASYNCDB_TEST",null))
		{
			if(!rs.next())
				try(Statement st = con.createStatement())
				{
					st.executeUpdate("CREATE TABLE ASYNCDB_TEST (RUN BIGINT, SEQ INT, LABEL VARCHAR(64))");
				}
		}
		String insert = "INSERT INTO ASYNCDB_TEST (RUN, SEQ, LABEL) VALUES (?, ?, ?)";
		for(int i = 1; i <= rows; i++)
		{
			// AsyncSyncBatchDB has no mutex before the statement exists: the statement first,
			// then its parameters and addBatch under the mutex.
			PreparedStatement ps = db.getPreparedStatement(insert);
			synchronized(db.getMutex(insert))
			{
				ps.setLong(1,run);
				ps.setInt(2,i);
				ps.setString(3,db.getName() + " row " + i);
				db.addBatch(insert);
			}
		}
		Thread.sleep(2L * db.getExecutePeriod() + 500);
		PreparedStatement count = db.getSyncPreparedStatement("SELECT COUNT(*) FROM ASYNCDB_TEST WHERE RUN = ?");
		count.setLong(1,run);
		int stored;
		try(ResultSet rs = count.executeQuery())
		{
			rs.next();
			stored = rs.getInt(1);
		}
		System.out.println(db.getName() + ": " + stored + " of " + rows + " rows stored in ASYNCDB_TEST (run " + run + ")");
		return stored;
	}
}
