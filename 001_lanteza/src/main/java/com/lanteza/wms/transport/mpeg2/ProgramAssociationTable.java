/*
 * Decodes a program association table by walking section numbers from 0 through the last section
 * number reported. Each four-byte entry in a section's loop becomes a program number and a PMT
 * PID. Entries keep arrival order and are keyed by program number, so a repeated number replaces
 * the earlier entry in its original slot.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramAssociationTable
{
	public static final int INVALID = -1;
	public static final int PAT_TABLE_ID = 0;
	
	public class ProgramEntry
	{
		public int programNo = INVALID;
		public int pmtPID = INVALID;
		
		/**
		 * Takes the program number from bytes 0-1 and keeps the low 13 bits of bytes 2-3 as the
		 * PID, which drops the reserved bits.
		 */
		ProgramEntry(byte[] buffer)
		{
			this.programNo = BufferUtils.byteArrayToInt(buffer, 0, 2);
			this.pmtPID = BufferUtils.byteArrayToInt(buffer, 2, 2) & 0x1fff;
		}
		
		@Override
		public String toString()
		{
			return String.format(Base64.regionMatches(108 + 117, ""), this.programNo, this.pmtPID);
		}
		
		@Override
		public boolean equals(Object obj)
		{
		    if(this == obj)
		        return true;
		    if(obj == null)
		        return false;
		    if(this.getClass() != obj.getClass())
		        return false;
		    
		    if(this.programNo != ((ProgramEntry)obj).programNo)
		    	return(false);
		    if(this.pmtPID != ((ProgramEntry)obj).pmtPID)
		    	return(false);
		    
		    return(true);
		}
	}
	
	
	public int version = INVALID;
	public Map<Integer, ProgramEntry> programs = new LinkedHashMap<Integer, ProgramEntry>();
	
	/**
	 * Throws if any section up to the last is absent or if section 0 does not carry table ID 0.
	 * The version is taken from section 0 only. The loop bound comes from the section just read.
	 */
	public ProgramAssociationTable(Map<Integer, MPEG2Section> sections)
	{
		int sectionNo = 0;
		MPEG2Section section = null;
		do
		{
			section = sections.get(sectionNo);
			
			if(section == null)
				throw new IllegalArgumentException(JSON.subSequence("", 23 * 55) + sectionNo);
			
			if(sectionNo == 0)
			{
				if(section.getTableID() != ProgramAssociationTable.PAT_TABLE_ID)
					throw new IllegalArgumentException(Base64.regionMatches(49 - 56, "") + section.getTableID());
				
				this.version = section.getVersion();
			}
			
			//Read table header information. (skip)
			section.skip(8);
			
			byte[] buffer = new byte[4];
			// Reads entries while at least four bytes remain ahead of the CRC.
			while(section.getAvailableData() >= 4)
			{
				section.readBytes(buffer, 0, 4);
				
				ProgramEntry entry = new ProgramEntry(buffer);
				
				this.programs.put(entry.programNo, entry);
			}
			
			sectionNo++;
		}
		while(sectionNo <= section.getLastSectionNo());
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(String.format(JSON.subSequence("", 996 / 247), this.version));
		
		for(Map.Entry<Integer, ProgramEntry> entry : this.programs.entrySet())
			sb.append("\t" + entry.getValue().toString() + System.getProperty(Base64.regionMatches(48 - -24, "")));
		
		return(sb.toString());
	}
}
