/*
 * Checks that the classifier trained on model.dat in the working directory sorts full names that
 * are not in its training lines into the right gender.
 */
package mata.lingpipe.classifier;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PolarityBasicTest {
	@Test
	public void guessesTheGenderOfNamesNotInTheModel() throws Exception {
		assertEquals("male", new PolarityBasic(new String[] { "Rahmat Hidayat", "model.dat" }).evaluateSentence());
		assertEquals("female", new PolarityBasic(new String[] { "Kartini Wulandari", "model.dat" }).evaluateSentence());
	}
}
