package zenvizo.server;

import java.sql.Connection;
import java.sql.SQLException;

import zenvizo.tools.SqlLess;
import zenvizo.util.ClassVersion;

/** The server's access to its data sources: a new connection of the named data source, through SqlLess. */
@ClassVersion(date="17/12/2026", reason="First version")
public class Manager
{
	static final Manager instance=new Manager();

	public static Manager getInstance()
	{
		return instance;
	}

	public Connection getConnection(String name) throws SQLException
	{
		SqlLess sql=new SqlLess();
		sql.setQuiet(true);
		sql.setJdbcSource(name);
		try
		{
			sql.loadDataSource();
		}
		catch(Exception e)
		{
			throw new SQLException("error loading datasource '"+name+"'",e);
		}
		return sql.getConnection();
	}
}
