package global.omemo.app.updater;

import java.io.File;
import java.io.FilenameFilter;

// FilenameFilter for the cached update-APK filename pattern. Delegates to
// UpdaterClient.acceptUpdateFile so there is exactly one definition of which filenames
// the in-app APK updater stages.
public final class UpdateFileFilter implements FilenameFilter {
	@Override
	public final boolean accept(final File dir, final String name) {
		// Only the name decides, e.g. omemo-7.apk matches in any directory.
		return UpdaterClient.acceptUpdateFile(dir, name);
	}
}
