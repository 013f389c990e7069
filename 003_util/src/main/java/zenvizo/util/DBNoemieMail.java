/*
 * Reads accounts from NOEMIE_MAIL_ACCOUNTS instead, using the base class loading loop. Its
 * connection name comes from its own config property. Each row becomes an HpnetAccount of type
 * "b2" with a special filter naming a class.
 */
package zenvizo.util;

import java.sql.SQLException;

import zenvizo.jms.gw.HpnetAccount;

@ClassVersion(date={"05/04/2022", "26/07/2023"}, reason={ "new", "jdbc cnx can be provided by SqlLess"})
public class DBNoemieMail extends DBMailUtility 
{
	public void connect() throws SQLException
	{
		String jndiName="jdbc/user";
		if(DynamicConfigProperties.getProperty("jms.gw.noemie-db-mail-jndiName")!=null)
			jndiName=DynamicConfigProperties.getProperty("jms.gw.noemie-db-mail-jndiName");
		this.conn=getConnection(jndiName);
	}
	// The type and filter are set before getMailAccount fills the row fields, so every account
	// from this table carries them.
	protected MailAccount createMailAccount()
	{
		MailAccount ma=new HpnetAccount();
		ma.setType("b2");
		ma.setSpecialFilter("class\tzenvizo.jms.gw.B2NoemieUtil");
		return ma;
	}
	protected String getTableName()
	{
		return "NOEMIE_MAIL_ACCOUNTS";
	}
	protected String getTableDescription()
	{
		// Same columns as the base table, so the base query and index reads still work.
		return "NOEMIE_MAIL_ACCOUNTS (UID VARCHAR(16) PRIMARY KEY"+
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
	}
}
