/*
 * Collects queued asynchronous statements on a dedicated daemon thread and sends them to the
 * database as JDBC batches over one prepared statement. Producers hand AsyncPreparedStatement
 * objects to addBatch, which puts them on an unbounded queue. run polls that queue, fills the
 * batch array and calls executeBatch when the configured size is reached, when the execute period
 * runs out, or on stop. executeBatch copies the batch into saveBatch, commits under the
 * connection's lock and keeps statements that affected zero rows for the next round. processStatus
 * then either resends the saved statements after a pause or rebuilds the prepared statement and
 * tries once more. stopRunning clears the running flag and waits until run has drained the queue
 * and ended.
 */
package zenvizo.util;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@ClassVersion(date={"31/03/2022","29/04/2022","10/05/2022","16/05/2022",
"22/09/2023"},
reason={"First release","stopRunning() waits for the thread to be terminated, no executeBatch() is called as there's no synchronization with the run loop.",
"commented out getParameterCount, anyway it was not used, as for sqlserver it failed, so the log was filled with stack traces",
"if DCP batch-size is increased -> ArrayIndexOutOfBounds, so checked before adding the new element.",
"Th batchs which failed are put agin in the batch list. If a deadlock occurs (SQLServer), the executeBatch is called again in a loop. If another error occurs, a new preparedStatement is created and the executeBatch is called again once - processStatus()."})
public class AsyncStatementPool extends Thread
{
	AsyncBatchDB asyncBatchDB;
	String request;
	long execPeriod= 3000;
	Connection connection;
	PreparedStatement statement;
	// Statement most recently built by createAsyncPreparedStatement; the no-argument addBatch
	// queues it and then clears it.
	AsyncPreparedStatement lastPrepStmt;
	// Statements collected for the next execution; only the first batchSize entries are valid, and
	// the array is regrown when the configured batch size increases.
	AsyncPreparedStatement batch[];
	// Statements actually added to the JDBC batch in the last executeBatch, in the same order as
	// its result counts; restoreBatch reloads batch from it up to the first null.
	AsyncPreparedStatement saveBatch[];
	int batchSize= 0;
	// Unbounded hand-off between threads calling addBatch and this thread's run loop.
	LinkedBlockingQueue<AsyncPreparedStatement> queue;
	// Labels for the three status codes below, indexed by them, used in error messages.
	static final String execStatus[]= {"exec_ok","exec_retry","exec_failed"};
	static final int EXEC_OK= 0;
	static final int EXEC_RETRY= 1;
	static final int EXEC_FAILED= 2;
	// Set once an empty execution has been traced, so later empty periodic executions return
	// silently until a non-empty batch runs.
	boolean lastNop= false;
	// Volatile because stopRunning clears it from another thread while run reads it on every loop.
	volatile boolean running= true;
	// Cached result of toString, built on the first call.
	String toString;
	// Prepares the statement before starting the thread, so run always has one. A name longer than
	// 63 characters is cut to its first 62, and the thread is a daemon so it does not keep the JVM
	// alive. The batch array is sized from the batch size configured at this moment.
	public AsyncStatementPool(AsyncBatchDB abdb,String sql,Connection con) throws SQLException
	{
		asyncBatchDB= abdb;
		request= sql;
		connection= con;
		createPreparedStatement ();
		String name= "AsyncDB."+abdb.getName ()+":"+sql;
		if (name.length ()>63) name= name.substring (0,62);
		setName (name);
		setDaemon (true);
		queue= new LinkedBlockingQueue<AsyncPreparedStatement> (Integer.MAX_VALUE);
		batch= new AsyncPreparedStatement[asyncBatchDB.getBatchSize ()];
		start ();
	}
	//-------------------------------------------------------------------------
	public boolean getDebug () { return asyncBatchDB.getDebug (); }
	//-------------------------------------------------------------------------
	@Override
	public void run ()
	{
		try
		{
			if (getDebug ()) asyncBatchDB.trace ("AsyncStatementPool.run on "+Integer.toHexString (hashCode ())+"@"+request);
			// Time left in the current execute period, in milliseconds; each poll waits at most
			// that long and the elapsed time is subtracted from it.
			int delta= asyncBatchDB.getExecutePeriod ();
			// The loop goes on after a stop until the queue is empty, so statements queued before
			// the stop are still executed.
			while (running || !queue.isEmpty ())
			{
				long start= System.currentTimeMillis ();
				AsyncPreparedStatement gotit= null;
				boolean full= false;
				// While there is room, wait for a new statement up to the time left; a full batch
				// instead sleeps 250 ms and then goes straight to execution.
				if (batchSize<batch.length)
				{
					try { gotit= queue.poll (delta,TimeUnit.MILLISECONDS); }
					catch (InterruptedException e) {  }
				}
				else // batch is full
				{
					full= true;
					try { sleep (250); }
					catch (Exception e) {  }
				}
				delta-=System.currentTimeMillis ()-start;
				// With 10 ms or less left the period counts as elapsed; for example a period of
				// 1000 with a poll returning after 995 ms leaves 5 and triggers an on_period
				// execution.
				boolean execOnPeriod= delta<=10;
				if (execOnPeriod || full || gotit!=null || !running) // period elapsed, batch full, new statement or stopping
				{
					if (gotit!=null)
					{
						// The configured size can grow at runtime, so the array is enlarged,
						// keeping the collected entries, before the new one is stored.
						if (batch.length<asyncBatchDB.getBatchSize ()) // batch size has grown
						{
							AsyncPreparedStatement nb[]= new AsyncPreparedStatement[asyncBatchDB.getBatchSize ()];
							if (batchSize>0) System.arraycopy (batch,0,nb,0,batchSize);
							batch= nb;
						}
						batch[batchSize++]= gotit;
					}
					// Executes on stop, when the configured size is reached, or at the end of the
					// period; otherwise the new statement just waits in the batch. The period
					// restarts only after an execution.
					if (!running || batchSize>= asyncBatchDB.getBatchSize () || execOnPeriod)
					{
						String type= "batch_full";
						if (execOnPeriod) type= "on_period";
						// A batch found full before polling is labelled batch_already_full even if
						// the period also ran out.
						if (full) type= "batch_already_full";
						int status= executeBatch (delta,type);
						processStatus (status);
						delta= asyncBatchDB.getExecutePeriod ();
					}
					else
					{
						if (getDebug ())
						{
							String lp= lastPrepStmt==null?"null":Integer.toHexString (lastPrepStmt.hashCode ());
							asyncBatchDB.trace ("AsyncStatementPool.skipExecute on "+Integer.toHexString (hashCode ())+" lastPrepStmt "+lp+" size="+batchSize+"/"+asyncBatchDB.getBatchSize ()+" timeLeft="+delta);
						}
					}
				}
			}
			// A stop that comes after the check above, with nothing queued, leaves the statements
			// already collected: they get their final execution here.
			if (batchSize>0) processStatus (executeBatch (0,"on_stop"));
			try { statement.close (); } catch (Exception e) {  }
			statement= null;
		}
		catch (Throwable x)
		{
			// Any throwable ends the run loop and is reported with the pending batch size.
			asyncBatchDB.error ("AsyncBatchPool ERROR on "+Integer.toHexString (hashCode ())+"@"+request+" size "+batchSize,x);
			x.printStackTrace ();
		}
	}
	//-------------------------------------------------------------------------
	private int executeBatch (int timeLeft, String type)
	{
		if (batchSize==0 && lastNop) { return EXEC_OK; }
		if (getDebug ()) { asyncBatchDB.trace ("AsyncStatementPool.executeBatch on "+Integer.toHexString (hashCode ())+"@"+request+" running="+running+" size="+batchSize+"/"+asyncBatchDB.getBatchSize ()+" timeLeft="+timeLeft+" type="+type); }
		if (batchSize==0) { lastNop= true; return EXEC_OK; } // an executeBatch() is regularly called (on_period), so an empty batch is only traced once
		lastNop= false;
		long start= System.currentTimeMillis ();
		int execRet[]= null;
		Object mutex= null;
		// Locking on the statement's connection keeps the auto-commit switch, the adds and the
		// commit in one block against other code that locks the same object.
		try { mutex= statement.getConnection (); } catch (Exception x) { x.printStackTrace (); }
		// A fresh array on each call, so entries after the added ones are null; restoreBatch uses
		// that first null as the end.
		saveBatch= new AsyncPreparedStatement[batch.length];
		int i,count= 0,added= 0;
		synchronized (mutex)
		{
			boolean autoCommit= true;
			try
			{
				// The previous auto-commit mode is kept and put back in the finally block, so the
				// caller's setting is unchanged after the batch.
				autoCommit= connection.getAutoCommit ();
				connection.setAutoCommit (false);
			}
			catch (Exception e) { e.printStackTrace (); }
			for (i=0;i<batchSize;i++)
			{
				// Only the statements really added are saved, so saveBatch[i] still matches execRet[i].
				try { batch[i].addToBatch (); saveBatch[added++]= batch[i]; }
				catch (SQLException x) { x.printStackTrace (); }
				// Slots are cleared as they are added, so batch can be refilled from index 0 with
				// the statements to run again.
				batch[i]= null;
			}
			if (batch.length<asyncBatchDB.getBatchSize ()) batch= new AsyncPreparedStatement[asyncBatchDB.getBatchSize ()]; // new ones, beware there's no synchronize !!!
			try
			{
				execRet= statement.executeBatch ();
				if (getDebug ()) { asyncBatchDB.trace ("AsyncStatementPool.executeBatch on "+Integer.toHexString (hashCode ())+"@"+request+" ended in "+(int)(System.currentTimeMillis ()-start)+"ms result :"); }
				for (i= 0;i<execRet.length; i++)
				{
					if (getDebug ())
					{
						StringBuilder usb= new StringBuilder ();
						usb.append ('\t').append (i+1).append ('\t');
						usb.append (Integer.toHexString (saveBatch[i].hashCode ()));
						String status= null;
						if (execRet[i]==Statement.SUCCESS_NO_INFO) status= "ok ?";
						else if (execRet[i]==Statement.EXECUTE_FAILED) status= "ko";
						else status= Integer.toString (execRet[i]);
						usb.append ('\t').append (status);
						asyncBatchDB.trace (usb.toString ());
					}

					// A count of 0 puts the statement back at batch[count]; SUCCESS_NO_INFO and
					// EXECUTE_FAILED are negative and do not.
					if (execRet[i]==0) // no row affected, replace in the batch for the next iteration
					{
						batch[count++]= saveBatch[i];
						if (getDebug ()) { asyncBatchDB.trace ("AsyncStatementPool.executeBatch on "+Integer.toHexString (hashCode ())+"@"+request+" replacing statement "+Integer.toHexString (saveBatch[i].hashCode ())+" in batch (cause result="+execRet[i]+")"); }
					}
				}
				if (!connection.getAutoCommit ()) connection.commit ();
			}
			catch (SQLException x)
			{
				// Partial update counts from the driver are only formatted into the error message.
				int upds[]= null;
				if (x instanceof BatchUpdateException)
					upds= ((BatchUpdateException)x).getUpdateCounts ();
				StringBuilder usb= new StringBuilder ();
				if (upds!=null)
					for (i= 0;i<upds.length; i++)
					{
						usb.append (AsyncBatchDB.NL).append ('\t').append (i+1).append ('\t').append (upds[i]);
					}
				x.printStackTrace ();
				// Drops the driver's pending batch so the next addToBatch starts from empty, and the
				// rows already run, so restoring auto-commit commits none of them before a resend.
				try { statement.clearParameters (); statement.clearBatch (); } catch (SQLException cx) { cx.printStackTrace (); }
				try { connection.rollback (); } catch (SQLException rx) { rx.printStackTrace (); }
				// The status lets processStatus choose between resending the saved statements and
				// rebuilding the prepared statement.
				int status= getErrorType (x);
				asyncBatchDB.error ("ExecBatch ERROR on"+Integer.toHexString (hashCode ())+"@"+request+" size "+batchSize+" updates :"+usb.toString ()+" status "+execStatus[status],x);
				return status;
			}
			catch (Throwable t)
			{
				asyncBatchDB.error ("ExecBatch ERROR on "+Integer.toHexString (hashCode ())+"@"+request+" size "+batchSize,t);
				t.printStackTrace ();
				try { statement.clearParameters (); statement.clearBatch (); } catch (SQLException cx) { cx.printStackTrace (); }
				try { connection.rollback (); } catch (SQLException rx) { rx.printStackTrace (); }
				return EXEC_FAILED;
			}
			finally
			{
				try { connection.setAutoCommit (autoCommit); } catch (Exception e) { e.printStackTrace (); }
			}
		}
		// After a success the lag measured from the start time is checked; a positive value is
		// reported in seconds against the maximum allowed.
		int delta= asyncBatchDB.getLagging (start);
		if (delta>0) asyncBatchDB.warning ("Storage lagging in "+request+" batch size "+batchSize+" for "+(delta/1000)+"s exceeds "+(asyncBatchDB.getLaggingMaxDuration ()/1000)+"s!");
		// Only the zero-count statements stay in batch; for example five statements with counts
		// 1,0,1,1,0 leave batchSize 2.
		batchSize= count;
		return EXEC_OK;
	}
	//-------------------------------------------------------------------------
	AsyncPreparedStatement createAsyncPreparedStatement ()
	{
		lastPrepStmt= new AsyncPreparedStatement (this);
		return lastPrepStmt;
	}
	//-------------------------------------------------------------------------
	private void resetAsyncPreparedStatement () { lastPrepStmt= null; }
	//-------------------------------------------------------------------------
	void addBatch (AsyncPreparedStatement aps)
	{
		if (getDebug ()) asyncBatchDB.trace ("AsyncStatementPool.addBatch running="+running+" "+aps);
		if (!running) return;
		queue.offer (aps);
	}
	//-------------------------------------------------------------------------
	void addBatch () { addBatch (lastPrepStmt); resetAsyncPreparedStatement (); }
	//-------------------------------------------------------------------------
	private void createPreparedStatement () throws SQLException
	{
		if (statement!=null) { try { statement.close (); statement= null; } catch (Exception e) {  } }
		statement= connection.prepareStatement (request);
	}
	//-------------------------------------------------------------------------
	private int getErrorType (SQLException x)
	{
		String error= x.toString ();
		if (error.startsWith ("com.microsoft.sqlserver.jdbc.SQLServerException"))
		{
			if (error.indexOf (" verrou ")!=-1 || error.indexOf (" deadlocked ")!=-1) return EXEC_RETRY;
		}
		return EXEC_FAILED;
	}
	//-------------------------------------------------------------------------
	private void processStatus (int stat)
	{
		if (stat==EXEC_OK) return;
		int delta= asyncBatchDB.getExecutePeriod ();
		if (stat==EXEC_FAILED)
		{
			try { createPreparedStatement (); restoreBatch (); executeBatch (delta,"exec_failed"); }
			catch (Exception x) { x.printStackTrace (); }
			asyncBatchDB.warning ("AsyncStatementPool.executeBatch batch lost "+Integer.toHexString (hashCode ())+"@"+request);
			batchSize= 0; return;
		}
		// else retry in a loop
		int retry= asyncBatchDB.getBatchExecRetry ();
		// The pause defaults to 200 ms and is replaced by the dynamic property named after the
		// pool when it exists and parses as an integer; for a pool named ORDERS the key is
		// asyncdb.batch-exec-retry-pause.orders.
		int pause= 200; try {
		String pn= "asyncdb.batch-exec-retry-pause."+asyncBatchDB.getName ().toLowerCase (); // ignore no property
		pause= Integer.parseInt (DynamicConfigProperties.getProperty (pn)); } catch (Exception e) { }
		if (getDebug ()) asyncBatchDB.trace ("AsyncStatementPool.processStatus retry on deadlock "+Integer.toHexString (hashCode ())+"@"+request+" retries "+retry+" retryPause "+pause);
		long start= System.currentTimeMillis ();
		// With a retry count of 0 or less the loop does not run and the batch is reported lost at
		// once.
		for (int i= 0;i<retry; i++)
		{
			try { sleep (pause); } catch (InterruptedException e) {  }
			restoreBatch ();
			int status= executeBatch (delta,"exec_retry");
			if (status==EXEC_FAILED) { processStatus (status); return; } // not a deadlock any more
			else if (status==EXEC_OK)
			{
				batchSize= 0;
				if (getDebug ()) asyncBatchDB.trace ("AsyncStatementPool.executeBatch OK "+Integer.toHexString (hashCode ())+"@"+request+" retried "+(i+1)+" time(s) in "+(System.currentTimeMillis ()-start)+" ms");
				return;
			}
		}
		asyncBatchDB.warning ("AsyncStatementPool.executeBatch batch lost "+Integer.toHexString (hashCode ())+"@"+request+" retried "+retry);
		batchSize= 0;
	}
	//-------------------------------------------------------------------------
	private void restoreBatch ()
	{
		// Copies saveBatch back into batch up to its first null and sets batchSize to that number,
		// so the next executeBatch resends what was added last time.
		int i= 0;
		for (;i<saveBatch.length && saveBatch[i]!=null; i++) { batch[i]= saveBatch[i]; }
		batchSize= i;
		if (getDebug ()) asyncBatchDB.trace ("AsyncStatementPool.restoreBatch batch "+Integer.toHexString (hashCode ())+"@"+request+" restored "+batchSize);
	}
	//-------------------------------------------------------------------------
	PreparedStatement getPreparedStatement () { return statement; }
	AsyncBatchDB getAsyncBatchDB () { return asyncBatchDB; }
	//-------------------------------------------------------------------------
	public void stopRunning ()
	{
		running= false;
		if (getDebug ()) asyncBatchDB.debug ("AsyncStatementPool.stopRunning "+toString ());
		while (getState ()!=Thread.State.TERMINATED) try { sleep (250); } catch (InterruptedException e) { }
		if (getDebug ()) asyncBatchDB.debug ("AsyncStatementPool.TERMINATED "+toString ());
		if (statement!=null) try { statement.close (); } catch (Exception e) {  }
		statement= null;
	}
	//-------------------------------------------------------------------------
	@Override
	public String toString ()
	{
		// Built once and cached, so later calls show the statement and lastPrepStmt as they were
		// at the first call.
		if (toString==null)
		{
			StringBuilder sb= new StringBuilder ("AsyncStatementPool={");
			sb.append ("batch-tid:").append (Long.toHexString (getId ()));
			sb.append (",hc:").append (Integer.toHexString (hashCode ()));
			String pshc= "null";
			if (statement!=null)
			{
				pshc= Integer.toHexString (statement.hashCode ());
				sb.append (",ps-hc:").append (pshc);
			}
			if (lastPrepStmt!=null)
				{
				sb.append (",lastPrepStmt:");
				String lp= Integer.toHexString (lastPrepStmt.hashCode ());
				sb.append (lp);
			}
			sb.append (",con-hc:").append (Integer.toHexString (connection.hashCode ()));
			sb.append ('}');
			toString= sb.toString ();
		}
		return toString;
	}
}
