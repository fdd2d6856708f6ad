/*
 * Names a backup beside the source by appending .ControlCenter- and the current time to the
 * second; two calls in the same second give the same name.
 */
package com.vmware.o11n.controlcenter.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class BackupNameGenerator {

	private BackupNameGenerator() {
	}

	public static File generateBackupName(File source) {
		String ts = ".ControlCenter-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
		return new File(source.getPath() + ts);
	}
}
