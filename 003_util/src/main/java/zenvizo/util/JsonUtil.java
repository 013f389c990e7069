package zenvizo.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/** JSON through Jackson, with the classes' Jackson annotations. */
@ClassVersion(date="17/12/2026", reason="First version")
public class JsonUtil
{
	static final ObjectMapper mapper=new ObjectMapper();

	/** @return the JSON of the object, indented when indent is true */
	public static String assemble(Object o, boolean indent)
	{
		try
		{
			return (indent?mapper.writerWithDefaultPrettyPrinter():mapper.writer()).writeValueAsString(o);
		}
		catch(IOException x)
		{
			throw new UncheckedIOException(x);
		}
	}
	/** Fills target from json; bad JSON or an unknown property throws an IOException. */
	public static void parseStrictly(String json, Object target) throws IOException
	{
		mapper.readerForUpdating(target).with(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(json);
	}
}
