/*
 * Checks that PropertyUtils reads a properties file from a given path, returning a present key's
 * value as text.
 */
package com.brivoza.ant.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyUtilsTest {

	@Test
	void readsAKeyAndGivesNullForAMissingOne(@TempDir File dir) throws Exception {
		File file = new File(dir, "deployer.properties");
		Files.writeString(file.toPath(), "serverPort=8080\n");
		PropertyUtils prop = PropertyUtils.getInstance(file.getPath());
		assertEquals("8080", prop.getProperty("serverPort"));
		// process_source is never written to the file, so its lookup must give null.
		assertNull(prop.getProperty("process_source"));
	}
}
