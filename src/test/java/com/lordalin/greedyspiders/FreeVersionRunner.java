package com.lordalin.greedyspiders;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the game as the free version: the manifest and packed resources that the build makes
 * under the free package (target/free), beside the full version's.
 */
public class FreeVersionRunner extends RobolectricTestRunner {

	public FreeVersionRunner(Class<?> pTestClass) throws InitializationError {
		super(pTestClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties properties = new Properties();
		properties.putAll(super.getBuildSystemApiProperties());
		Path apk = Paths.get(properties.getProperty("android_resource_apk"));
		properties.setProperty("android_merged_manifest", apk.resolveSibling("free/AndroidManifest.xml").toString());
		properties.setProperty("android_resource_apk", apk.resolveSibling("free/resources.ap_").toString());
		return properties;
	}
}
