/*
 * Hands out prepared statements for SQL on a connection: asynchronous ones, each made by an
 * AsyncStatementPool kept per connection and SQL string, and synchronous ones cached by the same
 * key. Both caches are two-level concurrent maps keyed first by connection, then by SQL. When a
 * connection is a PooledConnection, this object registers as its event listener so a close or
 * error event stops that connection's pools and closes its cached statements. The String-only
 * overloads work on one unique connection, which a constructor, createConnection or nothing
 * supplies. Batch size, period and retry count are re-read from configuration each time they are
 * fetched.
 */
package zenvizo.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

@ClassVersion(
	date = {"02/04/2022","23/06/2022",},
reason = {"First version","on connectionClosed, dropRessources, the AsyncStatementPool threads were'nt stopped as the statements null test was inverted."}
)
/** <p>AsyncBatchDB keeping one AsyncStatementPool per connection and sql, plus synchronous prepared statements per connection and sql.</p>
 */
public class AsyncRealBatchDB implements AsyncBatchDB,ConnectionEventListener
{

	// The unique connection used by the overloads without a Connection argument; stop closes it
	// and then sets it to null.
	Connection connection;
	// Per connection, one AsyncStatementPool per SQL string; entries leave through stop,
	// dropResources or removeObsolete.
	ConcurrentHashMap<Connection,ConcurrentHashMap<String,AsyncStatementPool>> batches = new ConcurrentHashMap<>();

	// Per connection, one plain prepared statement per SQL string, reused on every
	// getSyncPreparedStatement call with the same pair.
	ConcurrentHashMap<Connection,ConcurrentHashMap<String,PreparedStatement>> syncPrepStatements = new ConcurrentHashMap<>();
	int executePeriod = 1000,//ms
		batchSize = 5,//operations
		batchExecRetry = 4;

	String name = "AsyncRealBatchDB",
		   loggerName;

	boolean  stopping = false,
		 debug;

	public AsyncRealBatchDB() {}

	/**
	 * @param con the unique connection to use for this DB.
	 */
	public AsyncRealBatchDB(Connection con){connection = con;}

	/** Creates the unique connection with createConnection(ds).
	 * @param ds The data source used for creating the unique connection.
	 * @throws Exception If connection can't be created.
	 */
	public AsyncRealBatchDB(String ds) throws Exception {
		connection = createConnection(ds);
	}

	@Override
	public synchronized PreparedStatement getPreparedStatement(Connection con,String sql) throws SQLException
	{
		//if connection is a PooledConnection, its resources are dropped through connection events.
		if(! (con instanceof PooledConnection))
			removeObsolete();

		// Creates the pool and registers the listener if this is the first request for the pair.
		AsyncStatementPool pool =  getAsyncStatementPool(con, sql);
		return pool.createAsyncPreparedStatement();
	}

	@Override
	public PreparedStatement getPreparedStatement(String sql) throws SQLException
	{
		if(connection == null)
			throw new IllegalStateException("No unique sql connection!");
		return getPreparedStatement(connection, sql);
	}

	@Override
	public synchronized PreparedStatement getSyncPreparedStatement(Connection con,String sql) throws SQLException
	{
		// No listener removal happens before registering here, unlike getAsyncStatementPool;
		// registration runs only when the connection's map is first created.
		ConcurrentHashMap<String,PreparedStatement> conStmt = syncPrepStatements.get(con);
		if(conStmt == null)
		{
			conStmt = new ConcurrentHashMap<String,PreparedStatement>();
			syncPrepStatements.put(con,conStmt);
			if(con instanceof PooledConnection)
				((PooledConnection) con).addConnectionEventListener(this);
		}
		PreparedStatement ps = conStmt.get(sql);
		if(ps == null)
		{
			ps = con.prepareStatement(sql);
			conStmt.put(sql,ps);
			if(getDebug())
				debug("AsyncRealBatchDB.getSyncPreparedStatement new PS for " + con + " and " + sql + " " + ps);
		}
		else
			if(getDebug())
				debug("AsyncRealBatchDB.getSyncPreparedStatement reuse PS for " + con + " and " + sql + " " + ps);
		return ps;
	}

	@Override
	public PreparedStatement getSyncPreparedStatement(String sql) throws SQLException{
		return getSyncPreparedStatement(connection,sql);
	}

	// Synchronized on this object, so a connection's map and its pool are created at most once per
	// key even when callers race.
	private synchronized AsyncStatementPool getAsyncStatementPool(Connection con,String sql) throws SQLException
	{
		ConcurrentHashMap<String,AsyncStatementPool> statements = batches.get(con);
		if(statements == null)
		{
			statements = new ConcurrentHashMap<String,AsyncStatementPool>();
			batches.put(con,statements);
			if(getDebug())
				debug("AsyncRealBatchDB.getAsyncStatementPool new statements for " + con + " and " + sql + " con-hc:" + Integer.toHexString(con.hashCode()));

			if(con instanceof PooledConnection)
			{
				PooledConnection pc = (PooledConnection) con;
				//remove first so this listener is not registered twice.
				pc.removeConnectionEventListener(this);
				pc.addConnectionEventListener(this);
			}
		}
		AsyncStatementPool pool = statements.get(sql);
		if(pool == null)
		{
			pool = new AsyncStatementPool(this,sql,con);
			statements.put(sql,pool);
			if(getDebug())
				debug("AsyncRealBatchDB.getAsyncStatementPool new " + pool.toString() + " for " + sql);
		}
		else
		{
			if(getDebug())
			{
				// The stack trace of a fresh exception tells whether addBatch or getMutex is a
				// caller; those frequent lookups skip the "got" debug line.
				Exception x = new Exception();
				boolean doit = true;	
				for(StackTraceElement st:x.getStackTrace())
				{
					if("addBatch".equals(st.getMethodName())) {
						doit = false;
						break;
					}
					if("getMutex".equals(st.getMethodName())) {
						doit = false;
						break;
					}
				}
				if(doit)
					debug("AsyncRealBatchDB.getAsyncStatementPool got "  + pool.toString() + " for " + sql);

			}
			return pool;
		}
		return pool;
	}

	@Override
	public Object getMutex(Connection con,String sql)
	{
		try {
			// The returned pool doubles as the lock object for that connection and SQL; if the
			// pool can't be obtained, this object is returned instead.
			return getAsyncStatementPool(con,sql);
		}catch(SQLException e){
			return this;
		}
	}

	@Override
	public synchronized Object getMutex(String sql){
		if(connection == null)
			throw new IllegalStateException("No unique sql connection!");
		return getMutex(connection, sql);
	}

	@Override
	public Connection createConnection(String ds) throws Exception {
		// Stores the new connection as the unique one, replacing any earlier one without closing
		// it.
		connection = AsyncBatchDB.super.createConnection(ds);
		return connection;
	}

	@Override
	public Connection getUniqueConnection() {
		return connection;
	}

	@Override
	public void setAsynchronous(boolean asynchronous) {
		if(! asynchronous)
			throw new IllegalArgumentException("Synchronous execution not supported!");
	}

	@Override
	public boolean getAsynchronous() {
		return true;
	}

	@Override
	public void  setDebug(boolean enabled) {
		debug = enabled;
	}

	@Override
	public boolean getDebug() {
		// Debug output is on when either the interface default or this object's own flag is on.
		boolean dbg = AsyncBatchDB.super.getDebug();
		if(!dbg)
			return debug;
		return dbg;
	}

	@Override
	public void setName(String newName){
		name = newName;
		// The logger name follows the name in lower case, e.g. "testAsync" gives
		// "asyncdb.testasync".
		loggerName = "asyncdb." + name.toLowerCase();
	}

	@Override
	public String getName(){return name;}

	@Override
	public String getLoggerName(){return loggerName;}

	@Override
	public void setExecutePeriod(int period) {
		executePeriod = period;//ms
	}

	@Override
	public int getExecutePeriod() {
		try{
			// Any failure, a missing key or a non-number, falls back to the system property; if
			// that also fails, the last stored value stays. A parsed value overwrites what
			// setExecutePeriod stored; for name "testAsync" the key is "asyncdb.period.testasync".
			String pn = "asyncdb.period." + getName().toLowerCase();
			executePeriod = Integer.parseInt(DynamicConfigProperties.getProperty(pn));
		}catch(Exception x){
			try{
				executePeriod = Integer.parseInt(System.getProperty("process.asyncdb.period"));
			}catch(Exception e){}
		}
		// Only zero is replaced by the 2000 ms default.
		if(executePeriod == 0) executePeriod = 2000;
		return executePeriod;
	}

	@Override
	public void setBatchSize(int size) {
		batchSize = size;
	}

	@Override
	public int getBatchSize() {
		try{
			String pn = "asyncdb.batch-size." + getName().toLowerCase();
			batchSize = Integer.parseInt(DynamicConfigProperties.getProperty(pn));
		}catch(Exception x){
			try{
				batchSize = Integer.parseInt(System.getProperty("process.asyncdb.batch-size"));
			}catch(Exception e){}
		}
		// A size below 2 falls back to 5, e.g. a configured 1 yields 5.
		if(batchSize < 2) batchSize = 5;
		return batchSize;
	}

	@Override
	public void setBatchExecRetry(int retries) {
		batchExecRetry = retries;
	}

	@Override
	public int getBatchExecRetry() {
		try{
			// Unlike period and batch size, there is no system property fallback here; a value
			// below 1 becomes 4.
			String pn = "asyncdb.batch-exec-retry." + getName().toLowerCase();
			batchExecRetry = Integer.parseInt(DynamicConfigProperties.getProperty(pn));
		}catch(Exception e){
		}
		if(batchExecRetry < 1) batchExecRetry = 4;
		return batchExecRetry;
	}

	/** A RuntimeException is logged and rethrown.
	 * @throws SQLException If the AsyncStatementPool can't be obtained.
	*/
	@Override
	public void addBatch(Connection con,String sql) throws SQLException {
		AsyncStatementPool pool = null;
		try{
			pool = getAsyncStatementPool(con,sql);
			pool.addBatch();
			return;
		}catch(RuntimeException x){
			// pool is still null in the message when getAsyncStatementPool itself threw; a
			// SQLException passes through unlogged.
			error("AsyncRealBatchDB.addBatch on "+pool,x);
			throw x;
		}
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		if(connection == null)
			throw new IllegalStateException("No unique sql connection!");
		addBatch(connection, sql);
	}

	@Override
	public void start()
	{
	}

	@Override
	public void stop()
	{
		if(getDebug())
			trace("AsyncRealBatchDB.stop");

		// Removing keys while iterating is allowed for ConcurrentHashMap; the null check covers a
		// connection already dropped by a concurrent connection event.
		for(Connection con:batches.keySet())
		{
			if(con instanceof PooledConnection)
				((PooledConnection) con).removeConnectionEventListener(this);
			ConcurrentHashMap<String,AsyncStatementPool> statements = batches.remove(con);
			if(statements == null)continue;
			for(AsyncStatementPool sp:statements.values())
				sp.stopRunning();
			statements.clear();
		}

		for(Connection con:syncPrepStatements.keySet())
		{
			if(con instanceof PooledConnection)
				((PooledConnection) con).removeConnectionEventListener(this);
			ConcurrentHashMap<String,PreparedStatement> conStmt = syncPrepStatements.remove(con);
			if(conStmt == null)continue;
			for(PreparedStatement ps:conStmt.values())
				try{ps.close();}catch(Exception e){}
			conStmt.clear();
		}
		// connection is set to null only when close succeeds; after a failure it keeps the old
		// reference.
		if(connection != null)
		{
			try{
				connection.close();
				connection = null;
			}catch(SQLException x){
				error("AsyncRealBatchDB.stop",x);
			}
		}
	}

	@Override
	public void connectionClosed(ConnectionEvent event)
	{
		if(getDebug())
			trace("AsyncRealBatchDB.connectionClosed con-hc:" + Integer.toHexString(event.getSource().hashCode()));
		// The event source is used as the key into both maps, as the maps were keyed by that same
		// pooled object.
		dropResources((Connection)event.getSource());
	}

	@Override
	public void connectionErrorOccurred(ConnectionEvent event)
	{
		error("AsyncRealBatchDB.connectionErrorOccurred con-hc" + Integer.toHexString(event.getSource().hashCode()),null);
		dropResources((Connection)event.getSource());
	}

	// The async pools are stopped and the sync prepared statements closed; the listener is removed
	// first so later events for this connection are ignored.
	private void dropResources(Connection con)
	{
		if(con instanceof PooledConnection)
			((PooledConnection) con).removeConnectionEventListener(this);
		ConcurrentHashMap<String,AsyncStatementPool> statements = batches.remove(con);
		if(statements != null)
		{
			// With a parallelism threshold of 2, the pools may be stopped in parallel once the map
			// holds two or more of them.
			statements.forEachValue(2,e->{e.stopRunning();});
			statements.clear();
		}
		// The connection itself is left open; only this object's statements for it are released.
		ConcurrentHashMap<String,PreparedStatement> conStmt = syncPrepStatements.remove(con);
		if(conStmt != null)
			for(PreparedStatement ps:conStmt.values())
				try{ps.close();}catch(Exception e){}
	}

	@Override
	public void close(Connection con)
	{
		dropResources(con);
	}

	// Stops and drops only the async pools of closed connections; cached synchronous statements
	// for them are not touched.
	private  void removeObsolete() 
	{
		for(Connection con:batches.keySet())
		{
			try{
				if(con.isClosed())
				{
					ConcurrentHashMap<String,AsyncStatementPool> statements = batches.remove(con);
					if(statements == null)continue;
					statements.forEachValue(2,e->{e.stopRunning();});
					statements.clear();
				}
			}catch(SQLException x){
				error("AsyncRealBatchDB.removeObsolete ",x);
			}
		}
	}

	/** args[0]: data source used to create the connection. */
	public static void main(String[] args) throws Exception
	{
		AsyncBatchDB task = new AsyncRealBatchDB();
		task.setName("testAsync");
		task.setDebug(true);
		task.setExecutePeriod(2000);
		task.setBatchSize(5);
		// Without an argument no unique connection exists, so calls needing one throw
		// IllegalStateException.
		if(args.length > 0)
			task.createConnection(args[0]);
		AsyncBatchDB.test(task);
		task.stop();
	}
}
