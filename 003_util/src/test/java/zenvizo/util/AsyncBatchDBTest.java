/*
 * Runs both asynchronous batch implementations against an H2 file database that each test sets up
 * in a fresh temporary base directory. A per-test setup writes the data source and dynamic
 * properties under that base. Small helpers then count rows through a separate connection and
 * queue inserts through either queuing path. The tests check batch-size flushing, draining on
 * stop(), closing a connection, synchronous mode, and a failing batch that is retried and then
 * lost.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.server.Manager;

/** The asynchronous batch DBs on a temporary base whose jdbc/user is an H2 file database. */
class AsyncBatchDBTest {

	/**
	 * One SQL text shared by every insert, so all rows go through the same pool or container
	 * statement.
	 */
	static final String INS = "INSERT INTO T (ID) VALUES (?)";

	@TempDir
	Path base;

	@BeforeEach
	void base() throws Exception {
		// Changes with each temporary directory, so DynamicConfigProperties sees a new path and
		// reloads instead of reusing the previous test's values.
		System.setProperty("zenvizo.base", base.toString());
		Files.createDirectories(base.resolve("conf"));
		// The H2 file lives under the temporary base, so every test starts with an empty database.
		Files.writeString(base.resolve("conf/datasources.properties"),
			"jdbc/user.url=jdbc:h2:${zenvizo.base}/data/user\njdbc/user.user=sa\njdbc/user.password=\n");
		// The property key takes the lowercased name, which matches the main runs that label rows
		// "testAsync row" and gives AsyncRealBatchDB a 500 ms period there.
		Files.writeString(base.resolve("conf/dynamic.properties"), "asyncdb.period.testasync=500\n");
	}

	/**
	 * Opens a separate connection for each count and closes it, so only rows already executed by
	 * the batch side are counted.
	 */
	private static int count(String sql) throws Exception {
		try (Connection c = Manager.getInstance().getConnection("jdbc/user"); ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** Waits at most ms for the count of sql to reach n, and returns it. */
	private static int waitCount(String sql, int n, long ms) throws Exception {
		// Polls every 50 ms and returns the last count even when it is still below n, so the
		// assertion reports the value actually reached.
		long end = System.currentTimeMillis() + ms;
		int c;
		while ((c = count(sql)) < n && System.currentTimeMillis() < end)
			Thread.sleep(50);
		return c;
	}

	private static AsyncRealBatchDB real(AsyncRealBatchDB db, String name) throws Exception {
		db.setName(name);
		db.setExecutePeriod(2000);
		db.setBatchSize(5);
		db.createConnection("jdbc/user");
		// ID is a primary key, so a duplicate ID makes the insert that carries it fail, which the
		// failure test relies on.
		db.getUniqueConnection().createStatement().execute("CREATE TABLE T (ID INT PRIMARY KEY)");
		return db;
	}

	/** AsyncSyncBatchDB has no mutex before the statement: statement, then parameters and addBatch under the mutex. */
	private static void insert(AsyncBatchDB db, int id, boolean ownAddBatch) throws Exception {
		PreparedStatement ps = db.getPreparedStatement(INS);
		synchronized (db.getMutex(INS)) {
			ps.setInt(1, id);
			// Picks the queuing path: AsyncPreparedStatement.addBatch() on the statement itself,
			// or AsyncBatchDB.addBatch(sql).
			if (ownAddBatch)
				ps.addBatch();
			else
				db.addBatch(INS);
		}
	}

	@Test
	void mainsStoreAllRows() throws Exception {
		AsyncRealBatchDB.main(new String[] {"jdbc/user"});
		// Both mains write into ASYNCDB_TEST, so each LIKE pattern selects only its own run's rows
		// by the name in the label.
		assertEquals(40, count("SELECT COUNT(*) FROM ASYNCDB_TEST WHERE LABEL LIKE 'testAsync row %'"));
		AsyncSyncBatchDB.main(new String[] {"jdbc/user"});
		assertEquals(40, count("SELECT COUNT(*) FROM ASYNCDB_TEST WHERE LABEL LIKE 'testAync row %'"));
	}

	@Test
	void fullBatchBeforePeriodAndStop() throws Exception {
		AsyncRealBatchDB db = real(new AsyncRealBatchDB(), "full");
		Connection con = db.getUniqueConnection();
		for (int id = 1; id <= 7; id++)
			insert(db, id, id == 3);
		// Pools are found by connection first, then by SQL text.
		AsyncStatementPool pool = db.batches.get(con).get(INS);
		// the first five went at once, well before the 2 s period; the other two wait for it
		assertEquals(5, waitCount("SELECT COUNT(*) FROM T", 5, 1500));
		// stop at once, with statements still queued: all are executed
		for (int id = 8; id <= 20; id++)
			insert(db, id, false);
		// Rows 6 to 20 are still queued at this point, and stop() must execute them before the
		// connection is closed.
		db.stop();
		assertEquals(20, count("SELECT COUNT(*) FROM T"));
		assertFalse(pool.isAlive());
		assertTrue(con.isClosed());
		// Switching mode after stop() is rejected.
		assertThrows(IllegalArgumentException.class, () -> db.setAsynchronous(false));
	}

	@Test
	void closeStopsPoolsAndClosesSyncStatements() throws Exception {
		AsyncRealBatchDB db = real(new AsyncRealBatchDB(), "close");
		Connection con = db.getUniqueConnection();
		PreparedStatement sync = db.getSyncPreparedStatement("SELECT COUNT(*) FROM T");
		insert(db, 1, false);
		AsyncStatementPool pool = db.batches.get(con).get(INS);
		db.close(con);
		assertFalse(pool.isAlive());
		assertTrue(sync.isClosed());
		// Asking for the same SQL after close(con) gives an open statement, not the closed one.
		assertFalse(db.getSyncPreparedStatement("SELECT COUNT(*) FROM T").isClosed());
		db.stop();
	}

	@Test
	void synchronousModeExecutesAtOnce() throws Exception {
		AsyncSyncBatchDB db = new AsyncSyncBatchDB("jdbc/user");
		db.setName("sync");
		db.setAsynchronous(false);
		db.start();
		db.getUniqueConnection().createStatement().execute("CREATE TABLE T (ID INT PRIMARY KEY)");
		insert(db, 1, false);
		// In synchronous mode AsyncBatchContainer.addBatch executes the row right away, so the
		// count is checked without waiting.
		assertEquals(1, count("SELECT COUNT(*) FROM T"));
		db.stop();
	}

	@Test
	void failedBatchRetriedOnceThenLost() throws Exception {
		List<String> log = new CopyOnWriteArrayList<>();
		AsyncRealBatchDB db = real(new AsyncRealBatchDB() {
			@Override
			public void warning(String msg) { log.add("W " + msg); }
			@Override
			public void error(String msg, Throwable x) { log.add("E " + msg); }
		}, "fail");
		// With a batch size of 5, IDs 1, 2, 3, 1, 4 form the first batch, and the repeated 1
		// breaks the primary key. IDs 5 to 9 form the second batch.
		for (int id : new int[] {1, 2, 3, 1, 4, 5, 6, 7, 8, 9})
			insert(db, id, false);
		// The second batch fills up and runs well before the 2 s period. It is the only batch the
		// test expects to be stored.
		assertEquals(5, waitCount("SELECT COUNT(*) FROM T WHERE ID >= 5", 5, 1500));
		db.stop();
		// failed, failed again on its retry, then reported lost
		assertEquals(3, log.size(), log.toString());
		assertTrue(log.get(0).startsWith("E ExecBatch ERROR") && log.get(1).startsWith("E ExecBatch ERROR"), log.toString());
		assertTrue(log.get(2).startsWith("W AsyncStatementPool.executeBatch batch lost"), log.toString());
		// each failed attempt is rolled back: none of rows 1-4 is stored
		assertEquals(5, count("SELECT COUNT(*) FROM T"));
	}
}
