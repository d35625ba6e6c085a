/*
 * Rebuilds the program association table from packets on PID 0 and hands each newly built table to
 * the registered listeners. monitorStart creates an MPEG2SectionAssembler, subscribes to it and
 * registers it with the demultiplexer for PID 0. Packets then go from the demultiplexer to the
 * section assembler and on to these callbacks. headerNotify filters sections by table id,
 * buildTable turns the collected sections into a table, and monitorStop removes the PID 0
 * registration once no listener remains.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggingThrottle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MPEG2PATAssembler extends MPEG2TableAssembler
{
    public static final int PAT_PID = 0x00;
    public ProgramAssociationTable PAT = null;

    public List<IMPEG2StreamListener> listeners = new ArrayList<IMPEG2StreamListener>();
    protected boolean deliverSection = false;
    
    private MPEG2MPTS mpeg2MPTS = null;
    private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
    private MPEG2SectionAssembler section = null;

    @Override
    public void adaptationHeader(AdaptationField af)
    {
        // Each adaptation field seen on PID 0 is forwarded to every listener.
        Iterator<IMPEG2StreamListener> it = listeners.iterator();
        while(it.hasNext())
        {
            IMPEG2StreamListener listener = it.next();
            listener.adaptationFieldAvailable(af);
        }
    }
    
    @Override
    public boolean headerNotify(MPEG2Section header)
    {
        // Table id 0 happens to equal the PAT PID constant; any other table id is refused with
        // false.
        if (header.getTableID() == PAT_PID)
        {
            return super.headerNotify(header);
        }
        
        return false;
    }
    
    @Override
    public boolean tableExist()
    {
        return PAT != null;
    }

    @Override
    public int tableVersion()
    {
        // -1 means no table has been built yet.
        if(PAT != null) return PAT.version;
        else
            return -1;
    }

    @Override
    public void buildTable()
    {
        try
        {
            // If the constructor throws, sections are left as they are and PAT keeps the previous
            // table.
            ProgramAssociationTable newPAT = new ProgramAssociationTable(this.sections);
            this.sections = null;

            // Listeners are told before PAT is assigned, so during patAvailable tableVersion still
            // reports the old version.
            Iterator<IMPEG2StreamListener> it = listeners.iterator();
            while(it.hasNext())
                it.next().patAvailable(newPAT);
            
            this.PAT = newPAT;
        }
        catch(IllegalArgumentException e)
        {
            Iterator<IMPEG2StreamListener> it = listeners.iterator();
            while (it.hasNext())
                it.next().logError(String.format(JSON.subSequence("", 349 / 64), new Object[] { getShortClassName(),  e.toString()}));
        }
    }

    
    /**
     * Each call with a non-null listener builds a fresh section assembler; startStream then
     * replaces the earlier one on PID 0.
     */
    public void monitorStart(IMPEG2StreamListener streamListener, MPEG2MPTS mpeg2MPTS)
    {
        if (streamListener != null)
        {
            this.listeners.add(streamListener);
            streamListener.logInfo(getShortClassName() + JSON.subSequence("", 17 * 59));
            
            this.section = new MPEG2SectionAssembler();
            this.section.setHeaderLengthMin(8);
            this.section.listeners.add(this);
            this.mpeg2MPTS = mpeg2MPTS;
            this.mpeg2MPTS.startStream(MPEG2PATAssembler.PAT_PID, section);
        }
    }
    
    public void monitorStop(IMPEG2StreamListener streamListener)
    {
        if (this.listeners.remove(streamListener))
        {
            streamListener.logInfo(getShortClassName() + JSON.subSequence("", -35 - -30));
            // PID 0 stays registered while any listener remains; only the last removal tears it
            // down.
            if (!this.listeners.isEmpty())
                return;
            this.mpeg2MPTS.stopStream(MPEG2PATAssembler.PAT_PID);
            this.section.listeners.remove(this);
            this.section = null;
            this.mpeg2MPTS = null;
        }
    }
}
