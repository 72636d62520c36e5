/*
 * Adds the platform separator before each element unless the path is empty or already ends in one,
 * e.g. base then 3 gives base/3 on Unix.
 */
package db;

import java.io.File;

// builds a file path element by element

public class FilePath {

	FilePath(String path) {
		m_path = new StringBuilder(path);
	}

	public FilePath append(String element) {
		if (m_path.length() > 0 && m_path.charAt(m_path.length() - 1) != File.separatorChar)
			m_path.append(File.separatorChar);
		m_path.append(element);
		return this;
	}

	public FilePath append(int element) {
		return append(Integer.toString(element));
	}

	@Override
	public String toString() {
		return m_path.toString();
	}

	private final StringBuilder m_path;
}
