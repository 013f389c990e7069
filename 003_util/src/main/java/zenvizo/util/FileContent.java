package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@ClassVersion(date="17/12/2026", reason="First version")
public class FileContent
{
	/** @return the file's content read as UTF-8 */
	public static String getContentAsString(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()),StandardCharsets.UTF_8);
	}
	public static String getContentAsString(String path) throws IOException
	{
		return getContentAsString(new File(path));
	}
	/** Writes content to file in charset (null: UTF-8), replacing what was there. */
	public static void setContent(File file, String content, String charset) throws IOException
	{
		Charset cs=charset==null?StandardCharsets.UTF_8:Charset.forName(charset);
		Files.write(file.toPath(),content.getBytes(cs));
	}
}
