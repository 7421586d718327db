package com.sf.framework.mcproxy.client.ehcache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ehcache's off-heap tier needs a Terracotta licence key, found through the system property
 * com.tc.productkey.path. export() hands over the key that the application ships as the classpath
 * resource terracotta-license.key; without one nothing changes.
 */
class License {

	private static final Logger log = LoggerFactory.getLogger(License.class);

	private static final String KEY_PATH_PROPERTY = "com.tc.productkey.path";

	private static final String KEY_RESOURCE = "terracotta-license.key";

	static synchronized void export() {
		if (System.getProperty(KEY_PATH_PROPERTY) != null) {
			return;
		}
		try (InputStream in = License.class.getClassLoader().getResourceAsStream(KEY_RESOURCE)) {
			if (in != null) {
				File file = File.createTempFile("terracotta-license", ".key");
				file.deleteOnExit();
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.setProperty(KEY_PATH_PROPERTY, file.getAbsolutePath());
			}
		} catch (IOException e) {
			log.error("export " + KEY_RESOURCE + " error", e);
		}
	}
}
