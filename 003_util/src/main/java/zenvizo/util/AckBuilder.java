package zenvizo.util;

/** Builds the response (acknowledgement) to a received message. */
public interface AckBuilder
{
	byte[] buildResponse(String content, String cause, boolean debug);
}
