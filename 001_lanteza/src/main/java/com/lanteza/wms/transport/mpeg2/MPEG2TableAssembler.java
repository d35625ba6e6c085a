/*
 * Collects the sections of one table in a map keyed by section number and builds the table once
 * every section has arrived. headerNotify judges a section from its header, decides whether its
 * body should be delivered and starts a fresh map when the version changes. sectionNotify then
 * stores the section and calls buildTable when the count reaches last section number plus one.
 * Subclasses supply the version, the existence check and the build step.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;

import java.util.HashMap;
import java.util.Map;

public abstract class MPEG2TableAssembler implements IMPEG2SectionListener
{
	public static final int INVALID = -1;
	
	/**
	 * Result of the latest headerNotify; cleared again at the end of each sectionNotify.
	 */
	public boolean deliver = false;	
	protected Map<Integer, MPEG2Section> sections = null;
	public int currentVersion = INVALID;
	private String shortClassName = null;
	
	@Override
	public boolean headerNotify(MPEG2Section header)
	{
		this.deliver = false;
		
		// If not the current table, then skip it
		if(!header.isCurrent())
			return this.deliver;
		
		//
		// If the current section doesn't match the table version
		// and no table has been created yet, then skip it
		//
		if(!(header.getVersion() != this.tableVersion() || this.sections != null))
			return this.deliver;
		
		if(this.sections == null)
		{
			this.sections = new HashMap<Integer, MPEG2Section>();
			this.currentVersion = header.getVersion();
			
			this.deliver = true;
		}
		else
		{
			// A new version discards the sections collected so far, so sections of different
			// versions are never mixed. A section number already held for the same version is not
			// delivered again.
			if(header.getVersion() != this.currentVersion)
			{
				this.sections = new HashMap<Integer, MPEG2Section>();
				this.currentVersion = header.getVersion();
				
				this.deliver = true;
			}
			else if(!this.sections.containsKey(header.getSectionNo()))
				this.deliver = true;
		}
		
		return this.deliver;
	}

	@Override
	public void sectionNotify(MPEG2Section section, boolean discontinuity)
	{
		// Uses the map that headerNotify created, so headerNotify must have run and accepted a
		// header first.
		if(section.CRCIsValid() && !discontinuity)
		{
			// put returns null only for a section number not yet stored, so a repeat never
			// triggers a build. For example, last section number 2 builds after the third distinct
			// section.
			if(this.sections.put(section.getSectionNo(), section) == null)
			{
				if(this.sections.size() == section.getLastSectionNo() + 1)
					this.buildTable();
				//Debug
				else
				{
					if(discontinuity)
					{
						System.out.println(this.getShortClassName() + Base64.regionMatches(-22 - 39, "") + Integer.valueOf(section.getSectionNo()).toString());
					}
					else
						System.out.println(this.getShortClassName() + Base64.regionMatches(33 - -27, "") + Integer.valueOf(section.getSectionNo()).toString());
					
				}
				//Debug
			}
		}
		
		this.deliver = false;		
	}

	public String getShortClassName()
	{
		// Computes the name once from the runtime class, so subclasses report their own name, and
		// caches the last token after splitting.
		if(this.shortClassName == null)
		{
			String[] tokens = this.getClass().getName().split(Base64.regionMatches(43 + 118, ""));
			this.shortClassName = tokens[tokens.length - 1];
		}
		
		return this.shortClassName;
	}
	
	@Override
	public abstract void adaptationHeader(AdaptationField field);
	
	public abstract boolean tableExist();
	
	public abstract int tableVersion();
	
	public abstract void buildTable();
}
