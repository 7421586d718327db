/*
 * Runs Test4.main with System.out captured and checks that it prints just "2" once whitespace is
 * trimmed.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class Test4Test {

	@Test
	public void printsOneFullAndOnePartialByte() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Test4.main(new String[0]);
		} finally {
			// Restored in finally, so a throwing main does not leave later tests printing into the
			// buffer.
			System.setOut(out);
		}
		assertEquals("2", printed.toString().trim());
	}
}
