/*
 * Loads mail gateway account settings from a database table, creating the table if it is missing.
 * getMailAccount opens a connection through connect and getConnection, runs checkTables, executes
 * getSqlRequest and turns each row into an account from createMailAccount, then closes the
 * connection in its finally block. Subclasses change the table, the connection name and the
 * account type by overriding the protected hooks. The row reads go by column index, so the query's
 * column order is fixed.
 */
package zenvizo.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import zenvizo.jms.gw.AbstractMailAccount;
import zenvizo.server.Manager;
import zenvizo.tools.SqlLess;

/** database implementation of abstract mail account (for MailGateway).
 */
@ClassVersion(date={"05/04/2022", "26/07/2023"}, reason={"createMailAccount() + few changes for DBNoemieMail", "jdbc cnx can be provided by SqlLess"})
public class DBMailUtility extends AbstractMailAccount 
{
	static final String tableName="ZENVIZO_MAIL_ACCOUNTS";
	static final String tableColumns="(UID VARCHAR(16) PRIMARY KEY"+
		",EMAIL VARCHAR(256)"+
		",USER_NAME VARCHAR(64)"+
		",PASSWD VARCHAR(64)"+
		",HOST VARCHAR(128)"+
		",PORT NUMERIC(5)"+
		",PROTO VARCHAR(4)"+
		",MBOX VARCHAR(20)"+
		",ACTIVE CHAR(1)"+
		",SECURE_CNX CHAR(3)"+
		",TRACE_MODE CHAR(1)"+
		")";
	// Name plus column list, used after "create table" when checkTables finds no table.
	static final String tableDescr=tableName+" "+tableColumns;

	/** database connection */
	protected Connection conn=null;
	/** debug mode */
	boolean debug;

	/** connection to database.
	 * @throws SQLException
	 */
	public void connect() throws SQLException
	{
		// Default connection name, replaced when the config property is set.
		String jndiName="jdbc/user";
		if(DynamicConfigProperties.getProperty("jms.gw.db-mail-jndiName")!=null)
			jndiName=DynamicConfigProperties.getProperty("jms.gw.db-mail-jndiName");
		this.conn=getConnection(jndiName);
	}
	protected Connection getConnection(String jdbc) throws SQLException
	{
		// Either property set to "true" makes SqlLess load the named datasource directly;
		// otherwise the connection comes from Manager.
		if("true".equals(System.getProperty("zenvizo.connector.standalone")) || "true".equals(DynamicConfigProperties.getProperty("mssante.server.standalone-jdbc-cnx")))
		{
			SqlLess sql=new SqlLess();
			sql.setQuiet(true);
			sql.setJdbcSource(jdbc);
			try
			{
				sql.loadDataSource();
			}
			catch(Exception e)
			{
				// Load failures are rethrown as SQLException so callers handle a single exception
				// type.
				throw new SQLException("error loading datasource '"+jdbc+"'",e);
			}
			return sql.getConnection();
		}
		return Manager.getInstance().getConnection(jdbc);
	}
	/** connection close. */
	public void close() throws SQLException
	{
		try
		{
			if(conn!=null)
				conn.close();
		}
		catch(Exception e){}
		// Close errors are ignored and the field is always reset, so a later connect starts clean.
		this.conn=null;
	}
	/** retrieve mail accounts.
	 * @return mail accounts table
	 */
	public MailAccount[] getMailAccount() throws Exception
	{
		MailAccount[] tab=null;
		MailAccount ma;
		try
		{
			connect();
			checkTables();
			Statement stmt=conn.createStatement();
			ResultSet rs=stmt.executeQuery(getSqlRequest());
			String s;
			int p;
			String pass;
			ArrayList<MailAccount> list=new ArrayList<MailAccount>();
			while(rs.next())
			{
				ma=createMailAccount();
				ma.setUid(rs.getString(1));
				ma.setUser(rs.getString(2));
				// A non-null password goes to Cipher.decrypt with "WL"; only a result starting
				// with "WL" is used, minus those two characters. Otherwise, or on
				// UnsupportedOperationException, the stored text is kept.
				pass=rs.getString(3);
				if(pass!=null)
				{
					try
					{
						String p2=Cipher.decrypt("WL",pass);
						if(p2.startsWith("WL"))
							pass=p2.substring(2);
					}
					catch(UnsupportedOperationException e){}
				}
				ma.setPassword(pass);
				ma.setHost(rs.getString(4));
				// getInt returns 0 for SQL NULL, so a null or non-positive port leaves the
				// account's own port.
				p=rs.getInt(5); if(p>0) ma.setPort(p);
				s=rs.getString(6); if(s!=null) ma.setProto(s);
				s=rs.getString(7); if(s!=null) ma.setMbox(s);
				s=rs.getString(8); if(s!=null) ma.setEmail(s);
				// SECURE_CNX is matched case-insensitively: "ssl" or "tls" without secured auth;
				// "aut" for secured auth without SSL; "sau" or "tau" for SSL or TLS with secured
				// auth. Any other value, including null, changes none of these settings.
				s=rs.getString(9); 
				if("ssl".equalsIgnoreCase(s))
				{
					ma.setSsl(true);
					ma.setSecuredAuth(false);
				}
				else if("tls".equalsIgnoreCase(s))
				{
					ma.setTls(true);
					ma.setSecuredAuth(false);
				}
				else if("aut".equalsIgnoreCase(s))
				{
					ma.setSsl(false);
					ma.setSecuredAuth(true);
				}
				else if("sau".equalsIgnoreCase(s))
				{
					ma.setSsl(true);
					ma.setSecuredAuth(true);
				}
				else if("tau".equalsIgnoreCase(s))
				{
					ma.setTls(true);
					ma.setSecuredAuth(true);
				}
				ma.setSslSocketFactory("-");
				ma.setLeaveMessagesOnServer(false);
				// TRACE_MODE "1" gives debug level 1; any other value gives 0.
				ma.setDebugLevel("1".equals(rs.getString(10))?1:0);
				ma.setEnable(true);				
				list.add(ma);
			}
			rs.close();
			stmt.close();
			// With no active rows, or after an SQLException, the method returns null, not an empty
			// array.
			if(list.size()>0)
				tab=list.toArray(new MailAccount[list.size()]);
		}
		catch(SQLException e)
		{
			System.err.println("Error in DBMailUtility.getMailAccount:");
			e.printStackTrace();
		}
		finally
		{
			close();
		}
		return tab;
	}
	protected MailAccount createMailAccount()
	{
		return new MailAccount();
	}
	/** get sql request to retrieve mail accounts, data are in this order :
	 *	.1.UID
	 *	.2.USER_NAME
	 *	.3.PASSWD
	 *	.4.HOST
	 *	.5.PORT
	 *	.6.PROTO
	 *	.7.MBOX
	 *	.8.EMAIL
	 *	.9.SECURE_CNX
	 *	.10.TRACE_MODE
	 *<p>overrideable method.
	 * @return sql request
	 */
	protected String getSqlRequest()
	{
		// Only rows with ACTIVE='1' are read, ordered by UID; the column order must match the
		// index reads in getMailAccount.
		return "select UID,USER_NAME,PASSWD,HOST,PORT,PROTO,MBOX,EMAIL,SECURE_CNX,TRACE_MODE from "+getTableName()+" where ACTIVE='1' order by UID";
	}
	protected String getTableName()
	{
		return tableName;
	}
	protected String getTableDescription()
	{
		return tableDescr;
	}
	protected void checkTables() throws SQLException
	{
		DatabaseMetaData dbmd=conn.getMetaData();
		String driver=dbmd.getDriverName().toLowerCase();
		ResultSet rs=dbmd.getTables(null,null,getTableName(),null);
		if(!rs.next())
		{
			StringBuilder sb=new StringBuilder("create ");
			// HSQLDB and H2 drivers get "create cached table".
			if(driver.indexOf("hsql")!=-1 || driver.indexOf(".h2.")!=-1)
				sb.append(" cached ");
			sb.append(" table ").append(getTableDescription());
			Statement stmt=conn.createStatement();
			stmt.executeUpdate(sb.toString());
			stmt.close();
			// Commits the create when auto-commit is off.
			if(!conn.getAutoCommit()) conn.commit();
		}
		rs.close();
	}

}
