package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@ClassVersion(date="17/12/2026", reason="First version")
public class FileUtility
{
	/** @return the file's bytes, null for a missing file */
	public static byte[] ReadFile(File file) throws IOException
	{
		if(!file.exists()) return null;
		return Files.readAllBytes(file.toPath());
	}
}
