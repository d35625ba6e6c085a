/*
 * Loads archived recordings once init binds it to a stream manager; the two should-load tests
 * decide per stream name and per stored version.
 */
package com.lanteza.wms.dvr;

import java.util.SortedSet;
public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);
	public void loadArchivedRecordings();
	public boolean shouldLoadStream(String streamNameAvailable, SortedSet<Integer> streamVersions);
	public boolean shouldLoadStreamVersion(String streamNameAvailable, Integer streamVersion, SortedSet<Integer> versions);
}
