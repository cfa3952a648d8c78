/*
 * Checks that the fixed-size LinkedList history drops its oldest samples. Also scans the main
 * sources for every messages.getString key and requires each to exist in MessagesBundle.
 */
package com.nordania.spatialManager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class SupportTest {

	@Test
	void historyKeepsNewestSamplesInOrder() {
		LinkedList history = new LinkedList(3);
		// A new history is already full of zeros, at its given capacity.
		assertArrayEquals(new double[] {0, 0, 0}, history.getArray());
		for (int i = 1; i <= 4; i++) {
			history.pushPop(i);
		}
		// Four pushes into a capacity of 3 drop the 1; peek returns the newest value.
		assertArrayEquals(new double[] {2, 3, 4}, history.getArray());
		assertEquals(4, history.peek());
	}

	@Test
	void everyMessageKeyResolves() throws IOException {
		Pattern pattern = Pattern.compile("messages\\.getString\\(\"([^\"]+)\"\\)");
		TreeSet<String> keys = new TreeSet<>();
		List<Path> files;
		// The path is relative to the working directory, so the test must run from the repository
		// root.
		try (Stream<Path> walk = Files.walk(Paths.get("003_nordania/src/main/java"))) {
			files = walk.filter(f -> f.toString().endsWith(".java")).toList();
		}
		for (Path file : files) {
			Matcher matcher = pattern.matcher(Files.readString(file));
			while (matcher.find()) {
				keys.add(matcher.group(1));
			}
		}
		// Guards against a regex or source layout that finds almost nothing, which would let the
		// test pass vacuously.
		assertTrue(keys.size() > 150);
		ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
		for (String key : keys) {
			assertTrue(messages.containsKey(key), key);
		}
	}
}
