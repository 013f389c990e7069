package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import zenvizo.util.ClassVersion;

/** JDBC connections of a data source named in ${zenvizo.base}/conf/datasources.properties
 * (&lt;name&gt;.url, &lt;name&gt;.user, &lt;name&gt;.password), without a server.
 */
@ClassVersion(date="17/12/2026", reason="First version")
public class SqlLess
{
	boolean quiet;
	String jdbcSource;
	String url, user, password;

	public void setQuiet(boolean q)
	{
		quiet=q;
	}

	public void setJdbcSource(String name)
	{
		jdbcSource=name;
	}

	/** Reads the url, user and password of the data source; ${zenvizo.base} in the url is replaced by the base folder.
	 * @throws Exception if the file can't be read or the data source is unknown.
	 */
	public void loadDataSource() throws Exception
	{
		File base=new File(System.getProperty("zenvizo.base"));
		Properties props=new Properties();
		try(InputStream in=new FileInputStream(new File(base,"conf"+File.separatorChar+"datasources.properties")))
		{
			props.load(in);
		}
		url=props.getProperty(jdbcSource+".url");
		if(url==null)
			throw new IllegalArgumentException("Unknown data source '"+jdbcSource+"'");
		url=url.replace("${zenvizo.base}",base.getAbsolutePath());
		user=props.getProperty(jdbcSource+".user");
		password=props.getProperty(jdbcSource+".password");
		if(!quiet)
			System.out.println("SqlLess "+jdbcSource+": "+url+" user "+user);
	}

	public Connection getConnection() throws SQLException
	{
		return DriverManager.getConnection(url,user,password);
	}
}
