package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MailAccountTest
{
	static MailAccount account(String uid)
	{
		MailAccount ma=new MailAccount();
		ma.setUid(uid);
		ma.setEmail("a@x.org");
		ma.setUser("a");
		ma.setPassword("s3cr3t");
		ma.setHost("mail.x.org");
		ma.setPort(993);
		ma.setProto("imap");
		ma.setSsl(true);
		return ma;
	}

	@Test
	void stringAndXmlForms()
	{
		MailAccount ma=account("u1");
		assertEquals("a@x.org : imaps://a:********@mail.x.org:993",ma.toString());
		assertFalse(ma.toString(true).contains("s3cr3t"));
		assertTrue(ma.toString(true).startsWith("uid=u1 "));
		assertEquals("a@x.org : imaps://a:s3cr3t@mail.x.org:993",ma.toStringClear());
		assertEquals("imaps://a@mail.x.org",ma.toStringShort());

		String xml=ma.toXml(2,false);
		assertTrue(xml.startsWith("<ns2:MailAccount xmlns:ns2=\"sw\">\n    <debugLevel>0</debugLevel>\n"),xml); // initial indent 2 + 2 a level
		assertTrue(xml.endsWith("\n  </ns2:MailAccount>"),xml);
		assertTrue(xml.contains("<password>s3cr3t</password>"));
		assertFalse(xml.contains("<?xml") || xml.contains("<!--"));
		String plain=ma.toXml();
		assertTrue(plain.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><!-- zenvizo.util.MailAccount --><ns2:MailAccount"),plain);
		assertFalse(plain.contains("\n"));

		assertEquals(ma,account("u2")); // uid not compared
		assertEquals(1,new java.util.HashSet<>(java.util.Arrays.asList(ma,account("u2"))).size());
		MailAccount other=account("u1");
		other.setPassword("other");
		assertNotEquals(ma,other);

		PrintStream err=System.err; // with no debug writer, each debug line reaches standard error at once
		ByteArrayOutputStream buf=new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf,true));
		try { ma.setDebug(true); ma.logDebug("hello"); } finally { System.setErr(err); }
		assertTrue(buf.toString().endsWith("hello"+System.lineSeparator()),buf.toString());
	}
}
