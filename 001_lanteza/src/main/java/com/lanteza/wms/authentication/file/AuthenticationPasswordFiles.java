/*
 * A process-wide registry, created eagerly, that hands out one password-file object per file path.
 * A lookup under the lock returns the existing object or creates and stores one.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// one AuthenticationPasswordFile per password file, shared by all who read it
public class AuthenticationPasswordFiles
{
	private static final AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	private Map<String, AuthenticationPasswordFile> files = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		// Keyed by absolute path, so different relative paths to one file share an entry; entries
		// are never removed.
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = files.get(key);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			files.put(key, passwordFile);
		}
		return passwordFile;
	}
}
