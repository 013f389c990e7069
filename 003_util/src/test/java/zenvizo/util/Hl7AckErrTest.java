package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class Hl7AckErrTest {

	static final String SHORT = "MSH|^~\\&|A|B|C|D|20260101||ADT^A01\r";

	Hl7AckErr hl7 = new Hl7AckErr();

	String ack(String content) {
		return new String(hl7.buildResponse(content, "Patient inconnu", false));
	}

	@Test
	void ackSwapsSenderAndReceiverAndEchoesControlId() {
		String ack = ack("MSH|^~\\&|SAPP|SFAC|RAPP|RFAC|20260101120000||ADT^A01|CTRL42|P|2.5\rPID|1||123\r");
		assertEquals("MSH|^~\\&|RAPP|RFAC|SAPP|SFAC|20260101120000||ACK|ID|P|2.5\rMSA|AE|CTRL42|Patient inconnu\r",
				ack.replaceFirst("ACK\\|\\d+", "ACK|ID"));
	}

	@Test
	void failuresFallBackToTheTemplate() {
		for (String empty : new String[] {"", null})
			assertEquals("MSH|^~\\&|?|?|?|?|DATE||ACK|?|?|?\r\nMSA|AE|?|Contenu vide",
					ack(empty).replaceFirst("\\|\\d{14}\\|", "|DATE|"));
		// a header without control ID: the message names the missing field index
		String msa = ack(SHORT).split("\r\n")[1];
		assertTrue(msa.matches("MSA\\|AE\\|\\?\\|message parse error \\(field (Index )?9\\b.*\\)"), msa);
		hl7.setDefaultValue("");
		assertEquals(0, hl7.buildResponse(SHORT, "x", false).length);
	}
}
