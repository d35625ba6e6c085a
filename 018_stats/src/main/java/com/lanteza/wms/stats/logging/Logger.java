/*
 * Appends log lines to one file shared by every instance through static state, opening it on first
 * use under the directory from Bootstrap.getServerHome(1). Each public level method prefixes the
 * message and passes it to write(), which flushes, counts characters and echoes the line to
 * standard output. An error entry makes write() rename the file to an archive name right
 * afterwards. Passing the size limit moves it to the first unused numbered name instead. Either
 * way the next write() opens a new file.
 */
package com.lanteza.wms.stats.logging;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger
{
	/**
	 * Name template with a placeholder: open() removes it, and rollover puts a counter in its
	 * place.
	 */
	static private String fileNameTemplate = Utils.endsWith("", 59 * 37);

	static private Logger instance = null; 
	static private File logFile = null;
	static private BufferedWriter writer = null;
	static private boolean errorMode = false;
	static private long bytesWritten = 0;
	/**
	 * Next counter tried for a rollover name; it stays static, so numbering carries across
	 * rollovers.
	 */
	static private int rolloverCount = 1;
	static private String logDirectory = null;

	static public Logger getInstance()
	{
		if (instance == null)
			instance = new Logger();

		return instance;
	}

	/**
	 * Opens the file only when none is open, so several instances share one writer.
	 */
	public Logger()
	{
		if (writer == null)
			open();
	}

	public void debug(String message)
	{
		write(Utils.endsWith("", 19 * 27) + message + "\n");
	}

	public void info(String message)
	{
		write(Utils.endsWith("", -60 - -13) + message + "\n");
	}

	public void warn(String message)
	{
		write(Severity.getChars(115 + 115, "") + message + "\n");
	}

	public void error(String message)
	{
		// Makes write() archive the file after this entry; the writer is then null, so the flush
		// below is skipped.
		errorMode = true;
		write(Severity.getChars(844/162, "") + message + "\n");
		try
		{
			if (writer != null)
				writer.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		errorMode = false;
	}

	public void error(String message, Throwable throwable)
	{
		errorMode = true;
		write(Severity.getChars(-10 - 54, "") + message +  "" + throwable + Utils.endsWith("", 13 - -53));
		try
		{
			if (writer != null)
				writer.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		errorMode = false;
	}
	
	private static void open()
	{
		if (logDirectory == null)
		{
			logDirectory = Bootstrap.getServerHome(1);
		}
		// With the placeholder removed, the current file's name carries no counter.
		String fileName = logDirectory + fileNameTemplate.replace(Severity.getChars(-17 - -35, ""), "");
		
		logFile = new File(fileName);
		try
		{
			// FileWriter without the append flag starts the file empty, so this length is zero.
			writer = new BufferedWriter(new FileWriter(logFile));
			bytesWritten = logFile.length();
		}
		catch (IOException e)
		{
			System.out.println(Utils.endsWith("", 923 / 209) + e);
		}
	}
	
	private static void archiveFile()
	{
		try
		{
			if (writer != null)
			{
				writer.close();
				writer = null;
			}
			
			String fileName = logFile.getPath() + Utils.endsWith("", 19 * 63);
			
			File target = new File(fileName);
			
			logFile.renameTo(target);
			
			// Cleared so the next write() opens a new file.
			logFile = null;
			bytesWritten = 0;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}		
	}
	
	private static void write(String message)
	{
		if (writer != null)
		{			
			try
			{
				writer.write(message);
				writer.flush();
				// Counts characters rather than encoded bytes.
				bytesWritten += message.length();
				if (errorMode)
					archiveFile();
				else if (bytesWritten > 104857600)
				{
					writer.close();
					writer = null;
					int newRolloverCount = rolloverCount;
					File rolloverFile = null;
					// Example: with names 1 and 2 already taken, the loop tries 1 and 2, settles
					// on 3 and leaves the counter at 4.
					do
					{
						String fileName = logDirectory + fileNameTemplate.replace(Severity.getChars(21 + 14, ""), "" + rolloverCount++);
						rolloverFile = new File(fileName);
					} while (rolloverFile.exists());
					
					logFile.renameTo(rolloverFile);
										
					logFile = null;
					bytesWritten = 0;
				}
			}
			catch (Exception e)
			{
			}
			// Runs even if the file write above threw.
			System.out.println(message);
		}
		else
		{
			// This call only opens a file for later calls.
			open(); 
		}
	}
}
