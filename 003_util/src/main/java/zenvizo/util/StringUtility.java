package zenvizo.util;

import java.util.ArrayList;

@ClassVersion(date="17/12/2026", reason="First version")
public class StringUtility
{
	/** @return true for null or "" */
	public static boolean isEmpty(String s)
	{
		return s==null || s.length()==0;
	}
	/** @return the tokens of s separated by sep, empty tokens dropped */
	public static String[] toArray(String s, String sep)
	{
		return toArray(s,sep,false);
	}
	/** @return the tokens of s separated by sep; empty tokens are kept when keepEmpty is true */
	public static String[] toArray(String s, String sep, boolean keepEmpty)
	{
		ArrayList<String> list=new ArrayList<String>();
		int from=0;
		while(true)
		{
			int to=s.indexOf(sep,from);
			String token=to==-1?s.substring(from):s.substring(from,to);
			if(keepEmpty || token.length()>0) list.add(token);
			if(to==-1) break;
			from=to+sep.length();
		}
		return list.toArray(new String[list.size()]);
	}
	/** @return a mask that shows no character of the password */
	public static String hidePassword(String password)
	{
		return "********";
	}
}
