/*
 * Batches JDBC statements per connection and, in asynchronous mode, flushes all of them from a
 * Timer at a fixed period. Each connection maps to an AsyncBatchContainer created on first use by
 * getPreparedStatement or addBatch, and the batches map is guarded by its own lock. Flushing and
 * stop work on a cloned copy of the map, so containers are executed or closed outside that lock.
 * run, called by the timer, and stop both go through executeBatch; stop then closes the single
 * connection and every container and empties the map. The no-argument methods use the single
 * connection given at construction or by createConnection.
 */
package zenvizo.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

@ClassVersion(date={"16/10/2019","15/10/2020","17/11/2021",
"19/11/2021","11/01/2021"},
reason={"First version","display error (excption.toString) only if debug",
"Added the batch size to the lagging message.",
"The synchronization for batches map manipulation was made on batches, but for two occurences where it was on this -> ConcurrentModificationException",
"Implements AsyncBatchDB interface."})
public class AsyncSyncBatchDB extends TimerTask implements AsyncBatchDB
{
	// Single connection used by the no-argument methods; while it is null they throw
	// IllegalStateException.
	Connection connection;
	PreparedStatement statement;

	// One container per connection; every access to the map locks on it.
	HashMap<Connection, AsyncBatchContainer> batches= new HashMap <> ();
	// Timer period in milliseconds, read when start schedules the task; later changes do not
	// reschedule it.
	int executePeriod= 1000;
	Timer timer;
	String name;
	String loggerName;
	int batchSize= 5;
	// When false, start schedules nothing and executeBatch does nothing until stop sets stopping.
	boolean asynchronous= true;
	// Set by stop so that the final flush runs even in synchronous mode.
	boolean stopping= false;
	boolean debug;
	//-------------------------------------------------------------------------
	public AsyncSyncBatchDB () { name= "TEST"; }
	public AsyncSyncBatchDB (Connection con)
		{ connection= con; }
	public AsyncSyncBatchDB (String ds) throws Exception
		{ connection= createConnection (ds); }
	//-------------------------------------------------------------------------
	@Override
	public synchronized PreparedStatement getPreparedStatement (
		Connection con,String sql) throws SQLException
	{
		AsyncBatchContainer abc= null;
		// Lookup and insert are one locked block, as in addBatch, so neither replaces the container
		// that the other has just created for the same connection.
		synchronized (batches) {
			abc= batches.get (con);
			if (abc==null) { abc= new AsyncBatchContainer (this,con); batches.put (con,abc); }
		}
		return abc.getPreparedStatement (sql);
	}
	// Uses the single connection, so it needs the connection constructor, the data source
	// constructor or createConnection first.
	@Override
	public PreparedStatement getPreparedStatement (String sql) throws SQLException
	{
		if (connection==null) throw new IllegalStateException ("No unique sql connection!");
		return getPreparedStatement (connection,sql);
	}
	//-------------------------------------------------------------------------
	@Override
	public synchronized PreparedStatement getSyncPreparedStatement (
		Connection con,String sql) throws SQLException
		{ return getPreparedStatement (con,sql); }
	@Override
	public PreparedStatement getSyncPreparedStatement (String sql) throws SQLException
		{ return getPreparedStatement (sql); }
	//-------------------------------------------------------------------------
	@Override
	public synchronized Object getMutex (Connection con, String sql)
	{
		// Throws IllegalStateException when the connection has no container or the container has
		// no mutex for this SQL, so it must follow getPreparedStatement or addBatch for the same
		// pair.
		AsyncBatchContainer abc= null;
		synchronized (batches) { abc= batches.get (con);; }
		if (abc==null) throw new IllegalStateException ("Statement not "+
			"initialized for "+connection+" and "+sql);
		Object mutex= abc.getMutex (sql);
		if (mutex==null) throw new IllegalStateException ("Statement not "+
			"initialized for "+connection+" and "+sql);
		return mutex;
	}
	//-------------------------------------------------------------------------
	@Override
	public synchronized Object getMutex (String sql)
	{
		if (connection==null) throw new IllegalStateException ("No unique sql connection!");
		return getMutex (connection,sql);
	}
	//-------------------------------------------------------------------------
	@Override
	public Connection createConnection (String ds) throws Exception
	{
		// Stores the new connection as the single connection used by the no-argument methods.
		connection= AsyncBatchDB.super.createConnection (ds);
		return connection;
	}
	//-------------------------------------------------------------------------
	@Override
	public Connection getUniqueConnection () { return connection; }
	//-------------------------------------------------------------------------
	/**
	The default is true. When set to false, all insert/update are executed
	synchronously. When set to true (default), you must call the stop()
	method at the end of your program !
	*/
	@Override
	public void setAsynchronous (boolean v) { asynchronous= v; }
	@Override
	public boolean getAsynchronous () { return asynchronous; }
	//-------------------------------------------------------------------------
	@Override
	public void setDebug (boolean v) { debug= v; }
	@Override
	public boolean getDebug ()
	{
		// Debug is on when the interface default reports it or when setDebug(true) was called.
		boolean dbg=AsyncBatchDB.super.getDebug ();
		if (!dbg) return debug;
		return dbg;
	}
	//-------------------------------------------------------------------------
	@Override
	public void setName (String v) { name= v; loggerName= "asyncdb."+name.toLowerCase (); }
	@Override
	public String getName () { return name; }
	@Override
	public String getLoggerName () { return loggerName; }
	//-------------------------------------------------------------------------
	@Override
	public void setExecutePeriod (int v) { executePeriod= v; }
	@Override
	public int getExecutePeriod () { return executePeriod; }
	//-------------------------------------------------------------------------
	@Override
	public void setBatchSize (int v) { batchSize= v; }
	@Override
	public int getBatchSize () { return batchSize; }
	// Retries are not supported here: the setter ignores its value and the getter returns 0.
	@Override
	public void setBatchExecRetry (int v) {  }
	@Override
	public int getBatchExecRetry () { return 0; }
	//-------------------------------------------------------------------------
	@Override
	public void addBatch (Connection con, String sql) throws SQLException
	{
		// Looks up or creates the container under the map lock, then adds outside it so the
		// container's own work does not hold the map.
		AsyncBatchContainer abc= null;
		synchronized (batches) {
			abc= batches.get (con);
			if (abc==null) { abc= new AsyncBatchContainer (this,con); batches.put (con,abc); }
		}
		abc.addBatch (sql);
	}
	//-------------------------------------------------------------------------
	@Override
	public void addBatch (String sql) throws SQLException
	{
		if (connection==null) throw new IllegalStateException ("No unique sql connection!");
		addBatch (connection,sql);
	}
	//-------------------------------------------------------------------------
	private void executeBatch () throws SQLException
	{
		// Does nothing in synchronous mode unless stop is running; the map is cloned so containers
		// added or removed meanwhile do not disturb the iteration.
		if (!asynchronous && !stopping) return;
		if (getDebug ()) trace ("AsyncSyncBatchDB.executeBatch all statements");
		long start= 0;
		HashMap <Connection, AsyncBatchContainer> freezed= null;
		synchronized (batches) { freezed= (HashMap)batches.clone (); }
		for (AsyncBatchContainer abc : freezed.values ()) {
			// Timing starts at the first non-empty container, and the total is traced only if one
			// was found.
			if (getDebug () && start==0 && abc.isEmpty ()==false) start= System.currentTimeMillis ();
			abc.executeBatch ();
		}
		if (getDebug () && start>0) trace ("AsyncSyncBatchDB.executeBatch all finished in "+(System.currentTimeMillis ()-start)+" ms");
	}
	//-------------------------------------------------------------------------
	@Override
	public void start ()
	{
		// Synchronous mode schedules nothing; otherwise the timer thread is a daemon and the first
		// run is immediate, then one every executePeriod ms.
		if (!asynchronous) return;
		timer= new Timer (name,true);
		timer.scheduleAtFixedRate (this,0,executePeriod);
	}
	//-------------------------------------------------------------------------
	@Override
	public void stop ()
	{
		if (getDebug ()) trace ("AsyncSyncBatchDB.stop");
		// stopping is set before the timer is cancelled so that the final executeBatch runs even
		// when asynchronous is false.
		stopping= true;
		if (timer!=null) { timer.cancel (); timer= null; }
		// The last flush runs before the single connection and the containers are closed.
		try { executeBatch (); }
		catch (SQLException x) { error ("AsyncSyncBatchDB.stop",x); }
		if (connection!=null)
		{
			try { if (statement!=null) statement.close (); statement= null; }
			catch (SQLException x) { error ("AsyncSyncBatchDB.stop",x); }
			try { connection.close (); connection= null; }
			catch (SQLException x) { error ("AsyncSyncBatchDB.stop",x); }
		}

		HashMap <Connection, AsyncBatchContainer> freezed= null;
		synchronized (batches) { freezed= (HashMap)batches.clone (); }
		// Containers are closed from a copy outside the lock, then the map is emptied.
		for (AsyncBatchContainer abc : freezed.values ()) abc.close ();
		synchronized (batches) { batches.clear (); }
	}
	//-------------------------------------------------------------------------
	@Override
	public void close (Connection con)
	{
		// Removes the container first, so new work for this connection creates a new container,
		// then flushes and closes the removed one.
		AsyncBatchContainer abc= null;
		synchronized (batches) { abc= batches.remove (con); }
		// A flush error is reported and the container is still closed.
		if (abc!=null) { try { abc.executeBatch (); } catch (SQLException e) { error ("AsyncSyncBatchDB.close",e); } abc.close (); }
	}
	//-------------------------------------------------------------------------
	@Override
	public void run ()
	{
		// Timer callback; a SQL error is reported and the scheduled task keeps running.
		try { executeBatch (); }
		catch (SQLException x) { error ("AsyncSyncBatchDB.run",x); }
	}
	//-------------------------------------------------------------------------
	public void removeContainer (Connection con)
	{
		// Closes the container without flushing it, unlike close(Connection).
		AsyncBatchContainer abc= null;
		synchronized (batches) { abc= batches.remove (con); }
		if (abc!=null) abc.close ();
	}
	//-------------------------------------------------------------------------
	public void removeStatement (Connection con, String sql)
	{
		// Removes one SQL statement and drops the container from the map once it holds none; the
		// container itself is not closed here.
		synchronized (batches) {
			AsyncBatchContainer abc= batches.get (con);
			if (abc!=null) { PreparedStatement ps= abc.removeStatement (sql);
				if (getDebug ()) trace ("AsyncSyncBatchDB.removeStatement "+ps);
				if (abc.size ()==0) batches.remove (con);
			}
		}
	}
	//-------------------------------------------------------------------------
	public static void main (String[] args) throws Exception
	{
		// Sets a system property, builds a test instance with debug on and a 2000 ms period,
		// connects to the data source named by the first argument if one is given, runs the
		// interface test and stops.
		System.setProperty ("process.asyncdb","true");
		AsyncBatchDB task= new AsyncSyncBatchDB ();
		task.setName ("testAync");
		task.setDebug (true);
		task.setExecutePeriod (2000);
		if (args.length>0)
			task.createConnection (args[0]);
		AsyncBatchDB.test (task);

		task.stop ();
	}
//-----------------------------------------------------------------------------
}
