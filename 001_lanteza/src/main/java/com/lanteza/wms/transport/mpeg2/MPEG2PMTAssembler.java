/*
 * Follows the PID that carries one program's map table. monitorStart creates a section assembler,
 * subscribes to it and registers it with the transport stream for that PID. headerNotify admits
 * only matching sections to the base class, and buildTable turns the collected sections into a
 * ProgramMapTable for the listener. monitorStop unregisters the assembler and releases the
 * references.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;

public class MPEG2PMTAssembler extends MPEG2TableAssembler
{
	public ProgramMapTable PMT = null;
	public int PID = -1;
	public int programNo = -1;
	public IMPEG2StreamListener listener = null;
	
	protected boolean deliverSection = false;

	private MPEG2MPTS transportStream = null;
	private MPEG2SectionAssembler sectionAssembler = null;

	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	@Override
	public void adaptationHeader(AdaptationField header)
	{
		if (listener != null)
			listener.adaptationFieldAvailable(header);
	}
	
	@Override
	public boolean tableExist()
	{
		return PMT != null;
	}
	
	@Override
	public int tableVersion()
	{
		if (PMT != null)
			return PMT.version;
		return -1;
	}
	
	@Override
	public boolean headerNotify(MPEG2Section header)
	{
		// 0x02 is the program map section id, and the table id extension holds the program number,
		// so sections for other programs on the same PID are rejected.
		if (header.getTableID() != 0x02 || header.getTableIDExtension() != programNo)
			return false;
		return super.headerNotify(header);
	}
	
	@Override
	public void buildTable()
	{
		try
		{
			// If the constructor throws IllegalArgumentException, PMT keeps its earlier value and
			// a throttled warning is logged. Otherwise the sections are released, and PMT is set
			// only after the listener has received the table.
			ProgramMapTable pmt = new ProgramMapTable(this.sections);
			this.sections = null;
			listener.pmtAvailable(pmt);
			this.PMT = pmt;
		}
		catch (IllegalArgumentException e)
		{
			if (logThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 91 + 105), e);
		}
	}
	
	public void monitorStart(ProgramAssociationTable.ProgramEntry programEntry, IMPEG2StreamListener listener, MPEG2MPTS transportStream)
	{
		if (listener == null)
			return;
		
		// If currently in monitoring mode for the same PMT, return.
		if (programEntry.pmtPID == this.PID && programEntry.programNo == this.programNo)
			return;

		// Monitoring a different program first tears down the assembler and stream registration of
		// the current one.
		if (this.sectionAssembler != null)
			monitorStop();
		
		this.PID = programEntry.pmtPID;
		this.programNo = programEntry.programNo;

		listener.logInfo(getShortClassName()+JSON.subSequence("", 30 - 58)+PID+Base64.regionMatches(47 * 9, "")+this.programNo);
		
		this.sectionAssembler = new MPEG2SectionAssembler();	
		this.sectionAssembler.setHeaderLengthMin(8);
		this.sectionAssembler.listeners.add(this);

		this.listener = listener;
		this.transportStream = transportStream;
	
		this.transportStream.startStream(this.PID, this.sectionAssembler);
	}

	public void monitorStop()
	{
		// A null listener means monitoring is not active, so extra calls do nothing.
		if (this.listener == null)
			return;

		this.listener.logInfo(getShortClassName()+JSON.subSequence("", 2 - 10));
		this.listener = null;

		this.transportStream.stopStream(this.PID);
		this.sectionAssembler.listeners.remove(this);
		this.sectionAssembler = null;
		this.transportStream = null;
		
	}
}
