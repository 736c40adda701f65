/*
 * Trains a LingPipe character n-gram classifier again on every call to evaluateSentence. The
 * method first collects the category names from the model file, then trains on each labelled line,
 * then classifies the lowercased text and returns the best category.
 */
package mata.lingpipe.classifier;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.List;

import com.aliasi.classify.DynamicLMClassifier;
import com.aliasi.lm.NGramProcessLM;

/**
 * Guesses the category of a text with a character language-model classifier trained on a model
 * file: one labelled example a line, the category, a tab, the text.
 */
public class PolarityBasic {
	private String text;
	private String modelPath;

	/** args: the text, the model file's path. */
	public PolarityBasic(String[] args) {
		text = args[0];
		modelPath = args[1];
	}

	public String evaluateSentence() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(modelPath));
		LinkedHashSet<String> categories = new LinkedHashSet<String>();
		for (String line : lines) {
			// The LinkedHashSet keeps each category once, in the order it first appears; a line
			// with no tab makes its whole text a category.
			categories.add(line.split("\t")[0]);
		}
		DynamicLMClassifier<NGramProcessLM> classifier = DynamicLMClassifier
				.createNGramProcess(categories.toArray(new String[0]), 4);
		for (String line : lines) {
			String[] example = line.split("\t");
			// Both the training text and the query are lowercased, so letter case does not change
			// the result. Text after a second tab is dropped, and a line with no tab makes
			// example[1] throw ArrayIndexOutOfBoundsException.
			classifier.train(example[0], example[1].toLowerCase(), 1);
		}
		return classifier.classify(text.toLowerCase()).bestCategory();
	}
}
