/*
 * Static file helpers for quiet closing, renaming aside, name cleaning, copying, recursive
 * deletion and recursive walking; none of them keeps state.
 */
package com.lanteza.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
	private static final String INVALID_FILENAME_CHARS = "\\/:*?\"<>|";

	public static void closeQuietly(Closeable closeable)
	{
		// Swallows only IOException; runtime exceptions from close still propagate.
		try
		{
			if (closeable != null)
				closeable.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Moves an existing file out of the way by renaming it to name_N.ext, the first N not yet taken.
	 */
	public static void versionFile(File file)
	{
		if (!file.exists())
			return;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Only a dot after the first character splits off the extension: rec.flv becomes
		// rec_0.flv, and .hidden becomes .hidden_0.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int version = 0; ; version++)
		{
			File versioned = new File(file.getParentFile(), base + "_" + version + ext);
			if (!versioned.exists())
			{
				file.renameTo(versioned);
				return;
			}
		}
	}

	/**
	 * The name with each character that is not allowed in a file name replaced by '_'.
	 */
	public static String toValidFilename(String name)
	{
		if (name == null)
			return null;
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Control characters below 32 are replaced too; example: a:b/c gives a_b_c.
			sb.append(c < 32 || INVALID_FILENAME_CHARS.indexOf(c) >= 0 ? '_' : c);
		}
		return sb.toString();
	}

	public static String streamNameToValidFilename(String streamName)
	{
		return toValidFilename(streamName);
	}

	public static void copyFile2(File source, File destination) throws IOException
	{
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes the folder and all it holds; true if it is gone.
	 */
	public static boolean deleteDirectory(File dir)
	{
		// listFiles gives null for a non-folder or on an I/O error, and then only dir itself is
		// deleted.
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		// A folder that never existed also reports true.
		return dir.delete() || !dir.exists();
	}

	public static boolean deleteFolder(File dir)
	{
		return deleteDirectory(dir);
	}

	/**
	 * Calls processor.onFile for every file and folder below dir, depth first.
	 */
	public static void traverseDirectory(File dir, IFileProcess processor)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			// Recurses before calling onFile, so a folder is reported after everything inside it.
			if (file.isDirectory())
				traverseDirectory(file, processor);
			processor.onFile(file);
		}
	}
}
