package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/** Dynamic configuration: ${zenvizo.base}/conf/dynamic.properties, read again when it changes. */
@ClassVersion(date="17/12/2026", reason="First version")
public class DynamicConfigProperties
{
	static Properties properties=new Properties();
	static String loadedPath;
	static long loadedTime;

	/** @return the value of the key, null when the key or the file is absent */
	public static synchronized String getProperty(String key)
	{
		File file=new File(System.getProperty("zenvizo.base")+File.separatorChar+"conf"+File.separatorChar+"dynamic.properties");
		if(!file.getPath().equals(loadedPath) || file.lastModified()!=loadedTime)
		{
			Properties props=new Properties();
			try(InputStream in=new FileInputStream(file))
			{
				props.load(in);
			}
			catch(Exception e){} // no file: no property
			properties=props;
			loadedPath=file.getPath();
			loadedTime=file.lastModified();
		}
		return properties.getProperty(key);
	}
}
