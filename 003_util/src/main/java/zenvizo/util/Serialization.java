package zenvizo.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

@ClassVersion(date="17/12/2026", reason="First version")
public class Serialization
{
	/** @return the Java serialization of o; throws when o can't be serialized */
	public static byte[] getByteBuffer(Object o) throws IOException
	{
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		try(ObjectOutputStream out=new ObjectOutputStream(bos))
		{
			out.writeObject(o);
		}
		return bos.toByteArray();
	}
}
