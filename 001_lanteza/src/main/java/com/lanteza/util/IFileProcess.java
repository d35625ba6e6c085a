/*
 * Callback that receives every entry; a folder arrives after its contents.
 */
package com.lanteza.util;

import java.io.File;

/**
 * Called by FileUtils.traverseDirectory for each file and folder below the starting folder.
 */
public interface IFileProcess
{
	public void onFile(File file);
}
