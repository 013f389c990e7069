package zenvizo.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.jms.gw.HpnetAccount;

class DBMailUtilityTest
{
	@TempDir
	static Path base;

	@BeforeEach
	void setBase() throws Exception
	{
		System.setProperty("zenvizo.base",base.toString());
		Files.createDirectories(base.resolve("conf"));
		Files.writeString(base.resolve("conf/datasources.properties"),
			"jdbc/user.url=jdbc:h2:${zenvizo.base}/data/user\njdbc/user.user=sa\njdbc/user.password=\n"+
			"jdbc/noemie.url=jdbc:h2:${zenvizo.base}/data/noemie\njdbc/noemie.user=sa\njdbc/noemie.password=\n");
		Files.writeString(base.resolve("conf/dynamic.properties"),"jms.gw.noemie-db-mail-jndiName=jdbc/noemie\n");
	}

	static void insert(String db, String sql) throws Exception
	{
		try(Connection c=DriverManager.getConnection("jdbc:h2:"+base+"/data/"+db,"sa",""); Statement st=c.createStatement())
		{
			st.executeUpdate(sql);
		}
	}

	/** a cipher text as Cipher.decrypt reads it: Base64(IV + AES/CBC), key SHA-256("WL") */
	static String encrypt(String clear) throws Exception
	{
		byte[] iv=new byte[16];
		new SecureRandom().nextBytes(iv);
		javax.crypto.Cipher c=javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(javax.crypto.Cipher.ENCRYPT_MODE,new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("WL".getBytes(UTF_8)),"AES"),new IvParameterSpec(iv));
		byte[] data=c.doFinal(clear.getBytes(UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(16+data.length).put(iv).put(data).array());
	}

	@Test
	void activeRowsBecomeAccountsThroughSqlLess() throws Exception
	{
		System.setProperty("zenvizo.connector.standalone","true");
		try
		{
			assertNull(new DBMailUtility().getMailAccount()); // table created, empty
			String noMarker=encrypt("secret");
			insert("user","insert into ZENVIZO_MAIL_ACCOUNTS values "+
				"('u6','f@x.org','f','pf','h6',null,null,null,'1',null,null),"+
				"('u1','a@x.org','a','"+encrypt("WLsecret")+"','h1',995,'IMAP','Archive','1','ssl','1'),"+
				"('u0','z@x.org','z','pz','h0',110,'pop3',null,'0','ssl','0'),"+
				"('u2','b@x.org','b','plain','h2',143,'imap',null,'1','TLS','0'),"+
				"('u3','c@x.org','c','"+noMarker+"','h3',110,'pop3',null,'1','aut',null),"+
				"('u4','d@x.org','d','pd','h4',110,'pop3',null,'1','sau',null),"+
				"('u5','e@x.org','e','pe','h5',110,'pop3',null,'1','tau',null)");
			MailAccount[] tab=new DBMailUtility().getMailAccount();
			List<String> got=new ArrayList<String>();
			for(MailAccount ma : tab)
				got.add(ma.getUid()+" ssl="+ma.isSsl()+" tls="+ma.isTls()+" auth="+ma.isSecuredAuth());
			assertEquals(List.of("u1 ssl=true tls=false auth=false","u2 ssl=false tls=true auth=false",
				"u3 ssl=false tls=false auth=true","u4 ssl=true tls=false auth=true",
				"u5 ssl=false tls=true auth=true","u6 ssl=false tls=false auth=false"),got);
			MailAccount a=tab[0];
			assertEquals("a@x.org : imaps://a:secret@h1:995/Archive",a.toStringClear());
			assertEquals(1,a.getDebugLevel());
			assertTrue(a.getEnable());
			assertEquals("plain",tab[1].getPassword());
			assertEquals(noMarker,tab[2].getPassword()); // decrypted but without the WL marker: kept as stored
			assertEquals("f@x.org : pop3://f:pf@h6",tab[5].toStringClear()); // no port, default proto and mbox
			assertEquals(0,tab[5].getDebugLevel());
		}
		finally
		{
			System.clearProperty("zenvizo.connector.standalone");
		}
	}

	@Test
	void noemieAccountsThroughManager() throws Exception
	{
		assertNull(new DBNoemieMail().getMailAccount()); // NOEMIE_MAIL_ACCOUNTS created in jdbc/noemie
		insert("noemie","insert into NOEMIE_MAIL_ACCOUNTS values ('n1','n@x.org','n','pn','hn',110,'pop3',null,'1',null,null)");
		MailAccount[] tab=new DBNoemieMail().getMailAccount();
		assertEquals(1,tab.length);
		assertInstanceOf(HpnetAccount.class,tab[0]);
		assertEquals("b2",tab[0].getType());
		assertEquals("class\tzenvizo.jms.gw.B2NoemieUtil",tab[0].getSpecialFilter());
		assertEquals("n@x.org : pop3://n:pn@hn:110",tab[0].toStringClear());
	}
}
