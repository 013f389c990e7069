package zenvizo.jms.gw;

import zenvizo.util.ClassVersion;
import zenvizo.util.MailAccount;

/** mail account of an Hpnet server (made by zenvizo.util.DBNoemieMail). */
@ClassVersion(date="17/12/2026", reason="First version")
public class HpnetAccount extends MailAccount
{
	static final long serialVersionUID = 1L;
}
