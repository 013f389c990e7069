package zenvizo.jms.gw;

import zenvizo.util.ClassVersion;
import zenvizo.util.MailAccount;

/** source of the mail accounts read by the mail gateway (see zenvizo.util.DBMailUtility). */
@ClassVersion(date="17/12/2026", reason="First version")
public abstract class AbstractMailAccount
{
	/** retrieve mail accounts.
	 * @return mail accounts table
	 */
	public abstract MailAccount[] getMailAccount() throws Exception;
}
