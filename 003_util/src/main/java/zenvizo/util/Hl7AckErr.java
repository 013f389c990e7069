package zenvizo.util;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/** HL7 Ack error generator. */
@ClassVersion(date="28/12/2022", reason="ack on empty content")
public class Hl7AckErr implements AckBuilder
{
	/** SimpleDateFormat object of each thread for date building */
	private static ThreadLocal<SimpleDateFormat> sdf=ThreadLocal.withInitial(()->new SimpleDateFormat("yyyyMMddHHmmss"));
	/** default value for response.
	 * %d is msh field 7
	 * %e is cause for response error
	 */
	String defaultValue="MSH|^~\\&|?|?|?|?|%d||ACK|?|?|?\r\n"+
		"MSA|AE|?|%e";
	/** get default value
	 * @return default value
	 */
	public String getDefaultValue()
	{
		return defaultValue;
	}
	/** set default value
	 * @param defaultValue to set
	 */
	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue=defaultValue;
	}
	/** build Ack.
	 * @param content msg to Ack
	 * @param cause Ack cause
	 * @param debug debug boolean
	 */
	public byte[] buildResponse(String content, String cause, boolean debug)
	{
		try
		{
			if(StringUtility.isEmpty(content))
			{
				String date=sdf.get().format(new Date());
				String msg=defaultValue.replaceAll("%d",date).replaceAll("%e","Contenu vide");
				return msg.getBytes();
			}
			BufferedReader br=new BufferedReader(new StringReader(content));
			String msh=br.readLine();
			br.close();
			// Indexes follow MSH positions: t[2]/t[3] are the sender and t[4]/t[5] the receiver,
			// t[8] the type and t[9] the control ID.
			String t[]=StringUtility.toArray(msh,"|",true);
			StringBuilder sb=new StringBuilder();
			sb.append(t[0]).append('|');
			sb.append(t[1]).append('|');
			// Sender and receiver are swapped so the ACK is addressed back to the originator.
			sb.append(t[4]).append('|');
			sb.append(t[5]).append('|');
			sb.append(t[2]).append('|');
			sb.append(t[3]).append('|');
			sb.append(t[6]).append('|');
			sb.append(t[7]).append('|');
			sb.append("ACK").append('|');
			// The ACK gets the current millis as its own control ID, and the original type t[8] is
			// dropped.
			sb.append(System.currentTimeMillis());
			for(int i=10;i<t.length;i++)
				sb.append('|').append(t[i]);
			sb.append("\r");
			// MSA echoes the original control ID t[9] with the AE code and the given cause.
			sb.append("MSA|AE|").append(t[9]).append("|").append(cause).append("\r");
			return sb.toString().getBytes();
		}
	 	catch(Exception e)
		{
			if(debug)
			{
				System.err.println("Hl7AckErr error on content="+content);
				e.printStackTrace();
			}
			// An empty template turns any failure into an empty response.
			if(StringUtility.isEmpty(defaultValue))
				return new byte[0];
			String err=e.getMessage();
			// A header with too few fields ends here; the exception message names the failing
			// index.
			if(e instanceof ArrayIndexOutOfBoundsException)
			{
				err="message parse error (field "+err+")";
			}
			String date=sdf.get().format(new Date());
			String msg=defaultValue.replaceAll("%d",date).replaceAll("%e",err);
			return msg.getBytes();
		}
	}
	/** for tests.
	 */
	public static void main(String argv[]) throws Exception
	{
		Hl7AckErr test=new Hl7AckErr();
		byte resp[]=test.buildResponse(FileContent.getContentAsString(argv[0]),argv[1],true);
		System.out.println("RESP :\n"+new String(resp));
		System.out.println("------------------------------------");
	}
}
