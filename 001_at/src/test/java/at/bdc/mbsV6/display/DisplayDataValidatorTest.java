/*
 * Checks DisplayDataValidator on XHTML bodies. A table with a border attribute passes. Unclosed
 * markup, script, event attributes, images, styles with URLs, a processing instruction and an SVG
 * root each fail with MBS_VIEWER_DATA_INVALID.
 */
package at.bdc.mbsV6.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.bdc.mbsV6.exceptions.ErrorCodes;
import at.bdc.mbsV6.exceptions.MBSException;

import org.junit.jupiter.api.Test;

/**
 * The display data shown and signed in the qualified signature: XHTML of text and table markup only.
 */
public class DisplayDataValidatorTest
{
	/**
	 * XHTML wrapper; each case body replaces %s.
	 */
	private static final String HTML = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body>%s</body></html>";

	@Test
	void acceptsTableAndRefusesActiveOrOutsideContent() throws Exception
	{
		new DisplayDataValidator(String.format(HTML, "<table border=\"1\"><tr><th>Amount</th><td>1.00 EUR</td></tr></table>")).performValidation();

		String[] refused = {
				"<table><tr><td>open",
				"<script>alert(1)</script>",
				"<p onclick=\"alert(1)\">x</p>",
				"<img src=\"http://localhost/x.png\"/>",
				"<p style=\"background:url(http://localhost/x.png)\">x</p>",
				"<?xml-stylesheet href=\"x.css\"?><p>x</p>" };
		// The body is passed as the assertion message, so a failure names the case that was
		// wrongly accepted.
		for (String body : refused)
			assertEquals(ErrorCodes.MBS_VIEWER_DATA_INVALID,
					assertThrows(MBSException.class, () -> new DisplayDataValidator(String.format(HTML, body)).performValidation(), body).getErrorCode());
		assertEquals(ErrorCodes.MBS_VIEWER_DATA_INVALID,
				assertThrows(MBSException.class, () -> new DisplayDataValidator("<svg xmlns=\"http://www.w3.org/2000/svg\"/>").performValidation()).getErrorCode());
	}
}
