/*
 * Converts a stream of CEA-608 closed-caption byte pairs into queued TimedTextEntry captions and
 * XDSCommand packets. The public converter owns two single-field converters, one per field, and
 * processNext hands each TimedTextCEA608 sample to every enabled field, which keeps only the
 * commands tagged with its own field. Each field converter runs a caption-mode state machine:
 * control codes switch modes, move the cursor or set colors on per-channel display memories, and
 * characters are drawn into one of two memory banks. Captions are emitted when an EOC, CR, EDM,
 * RCL, RDC or flush closes a buffer. Client code drains results through getPendingCaptions and
 * getPendingXDSData, which empty the queues under locks.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Also acts as its own default error handler, so parser warnings and errors go to the log unless
 * another handler is installed.
 */
public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler {
	/**
	 * Index 0 handles field 0 and index 1 handles field 1; both are built in the constructor and
	 * are never null afterwards.
	 */
	private CEA608ToTimedTextSingleFieldConverter[] fieldConverters;
	private static final Class<CEA608ToTimedTextConverter> logClass = CEA608ToTimedTextConverter.class;
	/**
	 * Starts as this object, so handleParserWarning and handleParserError below receive
	 * notifications by default; setting it to null silences them, because the notify methods check
	 * for null first.
	 */
	private ICEA608TimedTextParserErrorHandler parserErrorHandler = this;
	private boolean warningsEnabled = true;
	private boolean errorsEnabled = true;
	private boolean debugVerboseParsing = false;
	protected String contextStr = "";
	private boolean skipParityWarnings = false;
	/**
	 * Only the first two entries are ever reachable, because the setter and getter bound the index
	 * by the two field converters; both fields start enabled.
	 */
	private boolean[] fieldEnabled = new boolean[] {true, true, false, false};

	public CEA608ToTimedTextConverter() {
		fieldConverters = new CEA608ToTimedTextSingleFieldConverter[2];
		fieldConverters[0] = new CEA608ToTimedTextSingleFieldConverter((short) 0, this);
		fieldConverters[1] = new CEA608ToTimedTextSingleFieldConverter((short) 1, this);
	}

	/**
	 * Indexes outside 0..1 are ignored without error; for example setFieldEnabled((short) 2, true)
	 * leaves every flag unchanged.
	 */
	public void setFieldEnabled(short index, boolean enabled)
	{
		if (index < 0 || index > (fieldConverters.length - 1))
			return;
		
		fieldEnabled[index] = enabled;
	}
	
	public boolean isFieldEnabled(short index)
	{
		if (index < 0 || index > (fieldConverters.length - 1))
			return false;
		
		return fieldEnabled[index];
	}
	
	/**
	 * XDS parsing is switched only on the converter for field 1; field 0 keeps its default of
	 * disabled.
	 */
	public void setXDSParsingEnabled(boolean xdsParsingEnabled)
	{
		fieldConverters[1].setXDSParsingEnabled(xdsParsingEnabled);
	}
	
	public boolean isXDSParsingEnabled()
	{
		return fieldConverters[1].isXDSParsingEnabled();
	}
	
	
	/**
	 * Returns the parser error handler.  By default, this object will be the parser error handler.
	 * @return parser error handler
	 */
	public ICEA608TimedTextParserErrorHandler getParserErrorHandler() {
		return parserErrorHandler;
	}

	/**
	 * Assigns the parser error handler
	 * @param parserErrorHandler
	 */
	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler parserErrorHandler) {
		this.parserErrorHandler = parserErrorHandler;
	}
	
	/**
	 * If true, then verbose logging will be turned on.  By default, this is false.
	 * @return true if verbose logging is on
	 */
	public boolean isDebugVerboseParsing() {
		return debugVerboseParsing;
	}
	
	/**
	 * Turns on/off verbose logging.
	 * @param debugVerboseParsing
	 */
	public void setDebugVerboseParsing(boolean debugVerboseParsing) {

		// Stored here and pushed into both field converters, which each keep their own copy used
		// while parsing.
		this.debugVerboseParsing = debugVerboseParsing;
		fieldConverters[0].setDebugVerboseParsing(debugVerboseParsing);
		fieldConverters[1].setDebugVerboseParsing(debugVerboseParsing);
	}
	
	/**
	 * Returns true if parity warnings will be skipped.
	 * @return true if parity is not checked
	 */
	public boolean isSkipParityWarnings() {
		return skipParityWarnings;
	}
	
	/**
	 * If true, then parity bits are not checked.  Otherwise commands whose parity bits
	 * don't match are skipped and logged as a warning.
	 * @param skipParityWarnings
	 */
	public void setSkipParityWarnings(boolean skipParityWarnings) {

		// Forwarded to both field converters, because verifyParity reads each converter's own
		// copy.
		this.skipParityWarnings = skipParityWarnings;
		fieldConverters[0].setSkipParityWarnings(skipParityWarnings);
		fieldConverters[1].setSkipParityWarnings(skipParityWarnings);
	}
	
	/**
	 * Processes the CEA-608 commands of the enabled fields.  Results are written to an
	 * internal queue, and it's up to a client application to retrieve those results. 
	 * @param cea
	 */
	public void processNext(TimedTextCEA608 cea) {
		
		// Disabled fields skip the whole sample, so their state, including timing, does not
		// advance.
		if (fieldEnabled[0])
			fieldConverters[0].processNext(cea);
		if (fieldEnabled[1])
			fieldConverters[1].processNext(cea);
	}
	
	
	/**
	 * Pushes any caption still held in memory to the internal queue of TimedTextEntries.
	 * It's up to the client to remove and process that data. 
	 */
	public void flush() {

		// Flushes both fields even if one is disabled; a disabled field holds no characters unless
		// it was enabled earlier.
		fieldConverters[0].flush();
		fieldConverters[1].flush();
	}
	
	/**
	 * 
	 * @return true if a caption is pending
	 */
	public boolean hasPendingCaption() {
		
		// Locks this converter and then, inside each field, that field's queue, so the check does
		// not overlap a drain made through getPendingCaptions on this object.
		synchronized (this) {
			
			return fieldConverters[0].hasPendingCaption() || fieldConverters[1].hasPendingCaption();			
		}
	}
	
	/**
	 * 
	 * @return pending captions
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions()
	{
		// The early hasPendingCaption check saves taking the lock when nothing is queued; the
		// result is field 0 entries first, then field 1, and both field queues are emptied.
		ArrayList<TimedTextEntry> captions = new ArrayList<TimedTextEntry>();
		
		if (hasPendingCaption())
		{
			synchronized (this)
			{
				captions.addAll(fieldConverters[0].getPendingCaptions());
				captions.addAll(fieldConverters[1].getPendingCaptions());
			}
		}
		
		return captions;
	}
	
	/**
	 * 
	 * @return true if an XDS command is pending
	 */
	public boolean hasPendingXDSData() {
		
		synchronized (this) {
			
			return fieldConverters[0].hasPendingXDSData() || fieldConverters[1].hasPendingXDSData();			
		}
	}
	
	/**
	 * 
	 * @return pending XDS commands
	 */
	public ArrayList<XDSCommand> getPendingXDSData()
	{
		// Same draining pattern as getPendingCaptions: field 0 packets first, then field 1, and
		// both field queues end up empty.
		ArrayList<XDSCommand> xds = new ArrayList<XDSCommand>();
		
		if (hasPendingXDSData())
		{
			synchronized (this)
			{
				xds.addAll(fieldConverters[0].getPendingXDSData());
				xds.addAll(fieldConverters[1].getPendingXDSData());
			}
		}
		
		return xds;
	}
	
	
	/**
	 * Passes a warning to the parser error handler, if one is set.
	 */
	public void notifyParserWarning(String warning)
	{
		// Both notify methods route through the configured handler, which by default is this
		// object's handleParserWarning or handleParserError.
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserWarning(this, warning);
	}

	/**
	 * Passes an error to the parser error handler, if one is set.
	 */
	public void notifyParserError(String error)
	{
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserError(this, error);
	}
	
	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String message) {
		
		// The log line is prefixed with contextStr, which setContextStr sets and which starts out
		// empty.
		if (warningsEnabled)
			WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + "" + message);
	}

	@Override
	public void handleParserError(CEA608ToTimedTextConverter converter, String message) {
		
		if (errorsEnabled)
			WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + "" + message);
	}
	
	/**
	 * Parses one caption field. It holds the caption mode, timing, per-channel memory banks and
	 * the queues that the outer converter drains.
	 */
	class CEA608ToTimedTextSingleFieldConverter
	{
		private CEA608ToTimedTextConverter parentConverter;
		private short fieldIndex;
		private boolean debugVerboseParsing = false;
		private boolean skipParityWarnings = false;
		
		/**
		 * Holds the raw command value, parity bits included, of the last control code that was
		 * acted on, so that an immediate repeat can be skipped; 0 means no repeat check applies.
		 */
		private short lastCommand;					// 8-bit 
		// 0 closed, 1 pop-on, 2-4 roll-up, 5 paint-on, 6 text, 7 ITV, 8 XDS
		private int captionMode = 0;
		private short currentChannel = 0;
		/**
		 * -1 means no start time is set; the next processNext then uses the sample's start time.
		 * An emitted caption spans from this value to currentTime.
		 */
		protected long currentStartTime = -1;
		protected long currentTime = 0;
		private long lastCharacterTime = -1;
		private long lastEventTime = -1;
		/**
		 * Indexed by CC channel 0 or 1. In pop-on and other non-roll-up modes, characters are
		 * drawn into displayMemory; in roll-up and paint-on modes they are drawn into
		 * nonDisplayMemory.
		 */
		private CEA608DisplayMemory[] displayMemory;
		private CEA608DisplayMemory[] nonDisplayMemory;
		/**
		 * Appended by the parser and drained by client threads, so every access synchronizes on
		 * the list itself.
		 */
		private ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();
		private XDSCommand currentXDSCommand = null;
		private ArrayList<XDSCommand> pendingXDSCommands = new ArrayList<XDSCommand>();
		/**
		 * Saves the caption mode that was active when an XDS packet started or resumed; the XDS
		 * end code restores it.
		 */
		private int modeBeforeXDS = 0;
		/**
		 * Maps an XDS start code to its partly received packet, so that a continuation code can
		 * resume the packet after caption data interleaves with it.
		 */
		private HashMap<Short, XDSCommand> xdsCommandsByType = new HashMap<Short, XDSCommand>();
		private boolean xdsParsingEnabled = false;
		private boolean[] pendingFlags = new boolean[] {true, true};
		private boolean[] reservedFlags = new boolean[] {true, true};
		/**
		 * Once a warning or error is reported, further ones from this field are dropped until a
		 * mode-changing control code clears the flag, which limits reports to one per mode change.
		 */
		private boolean warningSuppressed = false;
		/**
		 * Collects the parity-stripped byte pairs of every command that passes parity; the bytes
		 * are attached to the next emitted caption and then cleared.
		 */
		private ArrayList<Byte> captionBytes = new ArrayList<Byte>();
		
		public CEA608ToTimedTextSingleFieldConverter(short fieldIndex, CEA608ToTimedTextConverter parentConverter) {

			this.parentConverter = parentConverter;
			this.fieldIndex = fieldIndex;
			// Each channel gets its own pair of memory banks, so handleControlCodeEOC can swap
			// display and non-display memory separately for each channel.
			this.displayMemory = new CEA608DisplayMemory[] {
					new CEA608DisplayMemory((short) 0, this),
					new CEA608DisplayMemory((short) 1, this)
			};
			this.nonDisplayMemory = new CEA608DisplayMemory[] {
					new CEA608DisplayMemory((short) 0, this),
					new CEA608DisplayMemory((short) 1, this)
			};
		}
		
		public void setXDSParsingEnabled(boolean xdsParsingEnabled)
		{
			this.xdsParsingEnabled = xdsParsingEnabled;
		}
		
		public boolean isXDSParsingEnabled()
		{
			return xdsParsingEnabled;
		}
		
		public boolean isDebugVerboseParsing() {
			return debugVerboseParsing;
		}

		public void setDebugVerboseParsing(boolean debugVerboseParsing) {
			this.debugVerboseParsing = debugVerboseParsing;
		}

		public boolean isSkipParityWarnings() {
			return skipParityWarnings;
		}

		public void setSkipParityWarnings(boolean skipParityWarnings) {
			this.skipParityWarnings = skipParityWarnings;
		}
		
		public void processNext(TimedTextCEA608 cea) {

			// The sample start time becomes the clock for every command in the sample, so all
			// captions emitted while processing it share that time.
			currentTime = cea.getStartTime();
			
			if (currentStartTime == -1)
				currentStartTime = currentTime;
				
			for (CEA608Command cmd : cea.ccCommands)
			{
				// Commands tagged for the other field are skipped, because the same sample is also
				// passed to the other field's converter.
				if (cmd.field != fieldIndex)
					continue;
				
				parseCommand(cmd);
			}
			
		}
		
		public void flush() {
			
			// Roll-up and paint-on text lives in nonDisplayMemory and is emitted directly. Other
			// modes emit through handleControlCodeEOC, which in pop-on mode swaps the memories and
			// queues the text that was built.
			if (isRollUpMode())
			{
				if (nonDisplayMemory[0] != null && nonDisplayMemory[0].hasCharacters())
					flushDisplayMemory((short)0);

				if (nonDisplayMemory[1] != null && nonDisplayMemory[1].hasCharacters())
					flushDisplayMemory((short)1);
			}
			else
			{
				if (displayMemory[0] != null && displayMemory[0].hasCharacters())
					handleControlCodeEOC(new CEA608Command(fieldIndex, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));

				if (displayMemory[1] != null && displayMemory[1].hasCharacters())
					handleControlCodeEOC(new CEA608Command(fieldIndex, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]));
			}
			
			// Cleared even when nothing was emitted, so bytes from before the flush never attach
			// to a later caption.
			captionBytes.clear();
		}
		
		public boolean hasPendingCaption()
		{
			synchronized (pendingCaptions) {
				
				if(pendingCaptions != null)
					return !pendingCaptions.isEmpty();
				
				return false;				
			}
		}
		
		/**
		 * Returns a copy of the queued entries and empties the queue under the same lock, so each
		 * entry is handed out once.
		 */
		public ArrayList<TimedTextEntry> getPendingCaptions()
		{
			ArrayList<TimedTextEntry> captions = new ArrayList<TimedTextEntry>();
			if (hasPendingCaption())
			{
				synchronized (pendingCaptions) {
					
					captions.addAll(pendingCaptions);
					pendingCaptions.clear();
				}
			}
			
			return captions;
		}
		
		public boolean hasPendingXDSData()
		{
			synchronized (pendingXDSCommands) {
				
				if(pendingXDSCommands != null)
					return !pendingXDSCommands.isEmpty();
				
				return false;				
			}
		}
		
		public ArrayList<XDSCommand> getPendingXDSData()
		{
			ArrayList<XDSCommand> xds = new ArrayList<XDSCommand>();
			if (hasPendingXDSData())
			{
				synchronized (pendingXDSCommands) {
					
					xds.addAll(pendingXDSCommands);
					pendingXDSCommands.clear();
				}
			}
			
			return xds;
		}
		
		
		/**
		 * Returns false only when parity fails; every other command is consumed and returns true.
		 * The high byte is classified in a fixed order: XDS class byte, control code, XDS payload
		 * while in XDS mode, null padding, and finally printable characters.
		 */
		protected boolean parseCommand(CEA608Command command)
		{
			short commandValue = command.command;
			
			if(!verifyParity(command))
				return false;
			
				// Masking with 0x7F00 and 0x007F strips the parity bits. For example, 0x9420 gives
				// byteHigh 0x14 and byteLow 0x20, which parseMiscControl then handles as RCL.
				byte byteHigh = (byte)((int)(commandValue & 0x7F00) >> 8);
				byte byteLow =  (byte)(commandValue & 0x007F);
				
				// Bytes are recorded before classification, so control codes and padding are also
				// included in the bytes attached to the next caption.
				captionBytes.add(Byte.valueOf(byteHigh));
				captionBytes.add(Byte.valueOf(byteLow));
				
				short field = command.field;
				
				// XDS class bytes have byteHigh from 0x01 to 0x0F,
				// control codes have byteHigh from 0x10 to 0x1F,
				// everything else is XDS payload (in XDS mode), null padding or characters
				if (isXDSClassByte(byteHigh, byteLow))
				{
					if(parseXDSControlCode(command))
						return true;

					notifyParserWarning(String.format(JSON.subSequence("", 730 / 237), command));
					return true;
				}
				else if (isControlCodeByte(byteHigh))
				{
					// A control code that directly repeats the previous one is ignored once
					if (commandValue == lastCommand)
					{
						// Resetting to 0 means only one repeat is dropped. For example, RCL, RCL,
						// RCL acts on the first and third commands and skips the second.
						lastCommand = 0;
						return true;
					}
					
					// The channel is taken only from control codes, so the characters that follow
					// are drawn into the memory of the channel that the last control code
					// selected.
					currentChannel = command.getCCChannel();
	
					lastCommand = commandValue;
					
					// Order matters because the ranges overlap. parseMidrowControl takes 0x11 or
					// 0x19 with a low byte of 0x20 to 0x2F before parseExtendedCharacterControl
					// takes the remaining 0x11 to 0x13 codes. parseControlCode runs last and
					// resets lastCommand when nothing matches.
					if(parseMiscControl(command))
						return true;

					if(parsePreambleControl(command))
						return true;

					if(parseMidrowControl(command))
						return true;
					
					if(parseExtendedCharacterControl(command))
						return true;

					if(parseNorpakControl(command))
						return true;

					if(parseControlCode(command))
						return true;
					
					handleUnhandledCommand(command);
					
					return true;
				}
				else if (captionMode == 8)
				{
					// In XDS mode any non-control pair is packet payload, so these bytes are never
					// drawn as caption text.
					appendXDSBytes(command, byteHigh, byteLow);
					return true;
				}
				else if (byteHigh == 0 && byteLow == 0)
				{
					handleExtendedNullPadding(command);
					
					return true;
				}
				
				// Not a control code
				lastCommand = 0;
				// Both bytes of a character pair pass through decodeCharacter, which draws them as
				// a side effect; the logging here only reports what was decoded.
				logControlBytes(command, byteHigh, byteLow);
				
				return true;
		}
		
		private final void logControlBytes(CEA608Command command, byte byteHigh, byte byteLow)
		{
			Character high = null;
			Character low = null;
			if (!isReservedByte(byteHigh))
				high = decodeCharacter(command, byteHigh);
				
			low = decodeCharacter(command, byteLow);
			
			if (debugVerboseParsing)
				logCommand(command, String.format(JSON.subSequence("", 1039 / 196), byteHigh, byteLow,
						high == null ? "" : high, low == null ? "" : low));
		}
		
		/**
		 * Zero bytes are padding and are not stored. Payload that arrives with no open packet, for
		 * example after an unknown start code, is dropped.
		 */
		private final void appendXDSBytes(CEA608Command command, byte byteHigh, byte byteLow)
		{
			if (debugVerboseParsing && xdsParsingEnabled)
				logCommand(command, String.format(JSON.subSequence("", 13 - 21), byteHigh, byteLow));
			
			if (currentXDSCommand == null)
				return;
			
			if (byteHigh != 0)
				currentXDSCommand.add(byteHigh);
			if (byteLow != 0)
				currentXDSCommand.add(byteLow);
		}

		/**
		 * Values below 32 are control-range bytes and yield null without drawing anything; all
		 * others go through handleCharacter, which depends on the caption mode.
		 */
		private final Character decodeCharacter(CEA608Command command, byte value)
		{
			if (value < 32)
				return null;
			
			if (value > 127)
				return null;
			
			return handleCharacter(command,  value);
		}
		
		private final boolean isReservedByte(byte value)
		{
			return false;
		}
		
		protected boolean parseXDSControlCode(CEA608Command command)
		{
			// XDS class bytes 0x00/0x00 count as padding; any other pair goes to handleXDSData, so
			// this parser always reports the command as handled.
			byte byteHigh = command.getHighByteNoParity();
			byte byteLow =  command.getLowByteNoParity();
			
			if (byteHigh == 0 && byteLow == 0) {
				handleExtendedNullPadding(command);
				return true;
			}
			
			handleXDSData(command, byteHigh, byteLow);
			return true;
		}
		
		// 0x17 or 0x1F, 0x24 to 0x2A
		protected boolean parseNorpakControl(CEA608Command command)
		{
			// Masking with 0x77 clears bit 0x08, so 0x1F & 0x77 = 0x17 and the codes for both
			// channels meet the same test.
			byte byteHigh = (byte) (command.getHighByteNoParity() & 0x77);
			byte byteLow =  command.getLowByteNoParity();
			
			if (byteHigh == 0x17 && (byteLow >= 0x24 && byteLow <= 0x2A))
			{
				handleNorpakCommand(command);
				return true;
			}
			
			return false;
		}
		
		// 0x11 to 0x13 (& 0x77)
		protected boolean parseExtendedCharacterControl(CEA608Command command)
		{
			// The same 0x77 mask folds 0x19, 0x1A and 0x1B onto 0x11, 0x12 and 0x13, so one test
			// covers both channels.
			byte byteHigh = (byte) (command.getHighByteNoParity() & 0x77);
			byte byteLow =  command.getLowByteNoParity();
			
			if ((byteHigh == 0x11 || byteHigh == 0x12 || byteHigh == 0x13))
			{
				handleExtendedCharacter(command, byteLow);
				return true;
			}
			
			return false;
		}
		
		// (0x11 or 0x19), 0x20 to 0x2F
		protected boolean parseMidrowControl(CEA608Command command)
		{
			boolean ret = false;
			byte byteHigh = command.getHighByteNoParity();
			byte byteLow =  command.getLowByteNoParity();
			
			if ((byteHigh == 0x11 || byteHigh == 0x19) && (byteLow >= 0x20 && byteLow <= 0x2F))
			{
				String text = "";
				
				// Each low byte maps to a fixed color value and an underline flag; the last two
				// cases instead keep the color value -1 and set italics, with or without
				// underline.
				switch(byteLow) {
				case 0x20:
					text = Base64.regionMatches(3 * 23, "");
					applyForegroundControl(command, -1L, false, false, text);
					ret = true;
					break;
				case 0x21:
					text = Base64.regionMatches(7 * 41, "");
					applyForegroundControl(command, -1L, true, false, text);
					ret = true;
					break;
				case 0x22:
					text = Base64.regionMatches(70 - 56, "");
					applyForegroundControl(command, -16711936L, false, false, text);
					ret = true;
					break;
				case 0x23:
					text = Base64.regionMatches(20 + 47, "");
					applyForegroundControl(command, -16711936L, true, false, text);
					ret = true;
					break;
				case 0x24:
					text = JSON.subSequence("", 61 + 28);
					applyForegroundControl(command, -16776961L, false, false, text);
					ret = true;
					break;
				case 0x25:
					text = Base64.regionMatches(483 / 146, "");
					applyForegroundControl(command, -16776961L, true, false, text);
					ret = true;
					break;
				case 0x26:
					text = Base64.regionMatches(22 + 83, "");
					applyForegroundControl(command, -16711681L, false, false, text);
					ret = true;
					break;
				case 0x27:
					text = JSON.subSequence("", 43 * 63);
					applyForegroundControl(command, -16711681L, true, false, text);
					ret = true;
					break;
				case 0x28:
					text = Base64.regionMatches(49 - -8, "");
					applyForegroundControl(command, -65536L, false, false, text);
					ret = true;
					break;
				case 0x29:
					text = Base64.regionMatches(555 / 161, "");
					applyForegroundControl(command, -65536L, true, false, text);
					ret = true;
					break;
				case 0x2A:
					text = JSON.subSequence("", 176 / 49);
					applyForegroundControl(command, -256L, false, false, text);
					ret = true;
					break;
				case 0x2B:
					text = JSON.subSequence("", 15 * 49);
					applyForegroundControl(command, -256L, true, false, text);
					ret = true;
					break;
				case 0x2C:
					text = JSON.subSequence("", 420 / 110);
					applyForegroundControl(command, -65281L, false, false, text);
					ret = true;
					break;
				case 0x2D:
					text = Base64.regionMatches(749 / 248, "");
					applyForegroundControl(command, -65281L, true, false, text);
					ret = true;
					break;
				case 0x2E:
					text = Base64.regionMatches(53 * 25, "");
					applyStyleControl(command, false, true, text);
					ret = true;
					break;
				case 0x2F:
					text = Base64.regionMatches(7 * 51, "");
					applyStyleControl(command, true, true, text);
					ret = true;
					break;
				default:
					break;
				}
			}
			
			return ret;
		}
		
		private final void applyForegroundControl(CEA608Command command, long color, boolean underline, boolean italics, String text) {
			
			// The text label and color value are formatted only for logging; the style change
			// below happens whether or not logging is on.
			text = String.format(Base64.regionMatches(680 / 125, ""), text, color);
			if (debugVerboseParsing)
				logCommand(command, text);
			
			short channel = command.getCCChannel();
			// Midrow styles change the display bank of the command's channel, including in roll-up
			// modes where characters are drawn into the non-display bank.
			displayMemory[channel].handleForegroundControl(color, underline, italics);
		}
		
		private final void applyStyleControl(CEA608Command command, boolean underline, boolean italics, String text) {
			if (debugVerboseParsing)
				logCommand(command, text);
			
			short channel = command.getCCChannel();
			displayMemory[channel].handleForegroundControl(-1L, underline, italics);
		}
		
		// Miscellaneous Control Codes
		// (0x14 or 0x15 / 0x1C or 0x1D, 0x20 to 0x2F), (0x17 or 0x1F, 0x21 to 0x23)
		protected boolean parseMiscControl(CEA608Command command)
		{
			// Low byte 0x20 to 0x2F on high byte 0x14, 0x15, 0x1C or 0x1D selects one of sixteen
			// commands; 0x21 to 0x23 on 0x17 or 0x1F selects a tab offset of 1 to 3 columns.
			byte byteHigh = command.getHighByteNoParity();
			byte byteLow =  command.getLowByteNoParity();
			
			if ((byteHigh == 0x14 || byteHigh == 0x15 || byteHigh == 0x1C || byteHigh == 0x1D)
				&& (byteLow >= 0x20 && byteLow <= 0x2F))
			{
				switch(byteLow) {
				// Miscellaneous Control Codes
				case 0x20:
					handleControlCodeRCL(command);
					return true;
				case 0x21:
					handleControlCodeBS(command);
					return true;
				case 0x22:
					handleControlCodeAOF(command);
					return true;
				case 0x23:
					handleControlCodeAON(command);
					return true;
				case 0x24:
					handleControlCodeDER(command);
					return true;
				case 0x25:
					handleControlCodeRU2(command);
					return true;
				case 0x26:
					handleControlCodeRU3(command);
					return true;
				case 0x27:
					handleControlCodeRU4(command);
					return true;
				case 0x28:
					handleControlCodeFON(command);
					return true;
				case 0x29:
					handleControlCodeRDC(command);
					return true;
				case 0x2A:
					handleControlCodeTR(command);
					return true;
				case 0x2B:
					handleControlCodeRTD(command);
					return true;
				case 0x2C:
					handleControlCodeEDM(command);
					return true;
				case 0x2D:
					handleControlCodeCR(command);
					return true;
				case 0x2E:
					handleControlCodeENM(command);
					return true;
				case 0x2F:
					handleControlCodeEOC(command);
					return true;
				}
			}
			else if ((byteHigh == 0x17 || byteHigh == 0x1F) && (byteLow >= 0x21 && byteLow <= 0x23))
			{
				switch(byteLow) {
				// Tab offsets
				case 0x21:
					handleControlCodeTO1(command);
					return true;
				case 0x22:
					handleControlCodeTO2(command);
					return true;
				case 0x23:
					handleControlCodeTO3(command);
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Packets in modes 7 and 8 bypass the check whenever the field index is 0 or 1, which
		 * covers both field converters.
		 */
		protected boolean verifyParity(CEA608Command command) {
			
			short field = command.field;
			
			if (((field <= 1) && captionMode == 7)
					|| ((field <= 1) && captionMode == 8))
				return true;
			
			if (skipParityWarnings)
				return true;
				
			boolean ret = ClosedCaptionCEA608Utils.checkParity(command.command);
			
			if(!ret)
				notifyParserWarning(String.format(JSON.subSequence("", 1128 / 174), command));
			
			return ret;
		}
		
		/**
		 * The queue is locked because client threads drain it. Resetting currentStartTime makes
		 * the next caption start where this one ended.
		 */
		private final  void addPendingCaption(TimedTextEntry c)
		{
			synchronized (pendingCaptions) {
				
				pendingCaptions.add(c);
			}
			currentStartTime = currentTime;			
		}
		
		protected boolean parseControlCode(CEA608Command command)
		{
			boolean ret = false;
			
			short commandValue = command.getCommandNoParity();
			byte byteHigh = command.getHighByteNoParity();
			byte byteLow =  command.getLowByteNoParity();
			// Bit 0x08 of the high byte chooses the table entry. For example, 0x10 gives 0 and
			// 0x18 gives 1, so each CONTROLCODES table is indexed by that bit.
			int bNotVSBankOffset = (byteHigh & 0x08) >> 3;
			String text = JSON.subSequence("", 1454 / 208);
			
			//
			// Background Color Control Codes
			//
			if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[bNotVSBankOffset])
			{
				text = JSON.subSequence("", 73 + 85);
				handleBackgroundControlCode(command, -1, text);
				ret = true;
			}
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[bNotVSBankOffset])
			{
				text = Base64.regionMatches(1611 / 240, "");
				handleBackgroundControlCode(command, -1996488705, text);
				ret = true;
			}
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[bNotVSBankOffset])
			{
				text = Base64.regionMatches(21 * 23, "");
				handleBackgroundControlCode(command, -16711936, text);
				ret = true;
			}
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[bNotVSBankOffset])
			{
				text = JSON.subSequence("", 9 * 51);
				handleBackgroundControlCode(command, -2013200640, text);
				ret = true;
			}
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[bNotVSBankOffset])
			{
				text = Base64.regionMatches(8 - 56, "");
				handleBackgroundControlCode(command, -16776961, text);
				ret = true;
			}
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[bNotVSBankOffset])
			{
				text = Base64.regionMatches(47 * 21, "");
				handleBackgroundControlCode(command, -2013265665, text);
				ret = true;
			}
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[bNotVSBankOffset])
			{
				text = JSON.subSequence("", 3 * 47);
				handleBackgroundControlCode(command, -16711681, text);
				ret = true;
			}
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[bNotVSBankOffset])
			{
				text = Base64.regionMatches(-35 - 48, "");
				handleBackgroundControlCode(command, -2013200385, text);
				ret = true;
			}
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[bNotVSBankOffset])
			{
				text = Base64.regionMatches(22 - -28, "");
				handleBackgroundControlCode(command, -65536, text);
				ret = true;
			}
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[bNotVSBankOffset])
			{
				text = Base64.regionMatches(47 * 17, "");
				handleBackgroundControlCode(command, -1996554240, text);
				ret = true;
			}
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[bNotVSBankOffset])
			{
				text = Base64.regionMatches(-54 - -50, "");
				handleBackgroundControlCode(command, -256, text);
				ret = true;
			}
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[bNotVSBankOffset])
			{
				text = Base64.regionMatches(9 + 63, "");
				handleBackgroundControlCode(command, -1996488960, text);
				ret = true;
			}
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[bNotVSBankOffset])
			{
				text = JSON.subSequence("", 113 - 106);
				handleBackgroundControlCode(command, -65281, text);
				ret = true;
			}
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[bNotVSBankOffset])
			{
				text = Base64.regionMatches(33 * 33, "");
				handleBackgroundControlCode(command, -1996553985, text);
				ret = true;
			}
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[bNotVSBankOffset])
			{
				text = JSON.subSequence("", 366 / 83);
				handleBackgroundControlCode(command, -16777216, text);
				ret = true;
			}
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[bNotVSBankOffset])
			{
				text = Base64.regionMatches(124 + 2, "");
				handleBackgroundControlCode(command, -2013265920, text);
				ret = true;
			}
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_BT[bNotVSBankOffset])
			{
				text = Base64.regionMatches(896 / 180, "");
				handleBackgroundControlCode(command, 16777215, text);
				ret = true;
			}
			//
			// Foreground Color Control Codes
			//
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_FA[bNotVSBankOffset])
			{
				text = Base64.regionMatches(729 / 161, "");
				applyForegroundAttribute(command, -16777216L, false, text);
				ret = true;
			}
			else if (commandValue == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[bNotVSBankOffset])
			{
				text = JSON.subSequence("", 7 * 27);
				applyForegroundAttribute(command, -16777216L, true, text);
				// FAU sets the attribute twice: once through applyForegroundAttribute and once
				// through handleControlCodeFAU, both with the same color value and underline on.
				handleControlCodeFAU(command);
				text = Base64.regionMatches(45 * 9, "");
				ret = true;
			}
			else
			{
				// Clearing lastCommand means an unmatched control code is not treated as the
				// previous command, so a repeat of it is processed again instead of skipped.
				lastCommand = 0;
			}		
			
			return ret;
		}
		
		protected boolean parsePreambleControl(CEA608Command command)
		{
			// A null result means the command is not a preamble address code, so the next parser
			// in parseCommand gets a chance.
			PreambleAddressCode x = PreambleAddressCode.getPreambleAddressCode(command);
			if (x == null)
				return false;
			
			handlePreambleControl(command, x);
			return true;
		}

		// 0x10 to 0x1F
		private final boolean isControlCodeByte(byte value) {
			if (value >= 16 && value <= 31) 
				return true;
			return false;
		}

		// 0x01 to 0x0F
		private final boolean isXDSClassByte(byte byteHigh, byte byteLow)
		{
			if(byteHigh >= 1
				&& byteHigh <= 15)
				return true;
			return false;
		}
		
		protected void handleUnhandledCommand(CEA608Command command) {
			notifyParserError(String.format(JSON.subSequence("", 1531 / 221), command));	
		}

		protected void handleExtendedNullPadding(CEA608Command command) {

		}

		protected void handleControlCodeFAU(CEA608Command command) {

			String text = Base64.regionMatches(-13 - 16, "");
			if (debugVerboseParsing)
				logCommand(command, text);
			
			short channel = command.getCCChannel();
			displayMemory[channel].handleForegroundControl(-16777216L, true, false);
		}

		protected void handleBackgroundControlCode(CEA608Command command,
				int color, String text) {
			// The label and the color value are formatted only for logging; the color is applied
			// to the display bank of the command's channel.
			text = String.format(JSON.subSequence("", 53 * 53), text, color);
			if (debugVerboseParsing)
				logCommand(command, text);
			
			short channel = command.getCCChannel();
			displayMemory[channel].handleBackgroundControl(color);

		}
		
		private final void applyForegroundAttribute(CEA608Command command, long color, boolean underline, String text)
		{
			text = String.format(Base64.regionMatches(75 + 102, ""), text, color);
			if (debugVerboseParsing)
				logCommand(command, text);
			
			short channel = command.getCCChannel();
			displayMemory[channel].handleForegroundControl(color, underline, false);
		}

		protected void handleControlCodeTO3(CEA608Command command) {
			String text = Base64.regionMatches(342 / 90, "");
			if (debugVerboseParsing)
				logCommand(command, text);
			
			handleTab2(command, 3);	
		}

		protected void handleControlCodeTO2(CEA608Command command) {
			String text = Base64.regionMatches(1121 / 233, "");
			if (debugVerboseParsing)
				logCommand(command, text);
			
			handleTab2(command, 2);
		}

		protected void handleControlCodeTO1(CEA608Command command) {
			String text = Base64.regionMatches(2 - -19, "");
			if (debugVerboseParsing)
				logCommand(command, text);
			
			handleTab2(command, 1);
		}

		/**
		 * Ends the current caption. Roll-up text is flushed first, then the channel's two memory
		 * banks swap, and in pop-on mode the text that was just built is queued.
		 */
		protected void handleControlCodeEOC(CEA608Command command) {
			String text = JSON.subSequence("", 3 * 41);
			if (debugVerboseParsing)
				logCommand(command, text);
			
			short channel = command.getCCChannel();
			
			// The flush runs before the swap, so roll-up text is emitted from the buffer it was
			// drawn into.
			if (isRollUpMode())
				flushDisplayMemory(command.getCCChannel());
				
			// switch display and non-display memory
			CEA608DisplayMemory temp = displayMemory[channel];
			displayMemory[channel] = nonDisplayMemory[channel];
			nonDisplayMemory[channel] = temp;

			// Only an EOC that arrives in pop-on mode emits. The first EOC from another mode just
			// enters pop-on mode, so its swap yields no entry.
			if (captionMode == 1)
			{
				String s = nonDisplayMemory[channel].getCaption();
				if (s == null)
					s = "";
					
				// Start and end are both currentTime, so a pop-on entry marks the moment the
				// caption appears, and the next entry gives the duration implicitly.
				TimedTextEntry c = new TimedTextEntry(currentTime, currentTime, s, 1, toByteArray(captionBytes));
				
				captionBytes.clear();

				// Pop on captions have pop-on positions described in them
				if (nonDisplayMemory[channel].getMinRow() != -1) {
					// Row and column bounds are attached only when the memory reports a value
					// other than -1, so empty or unpositioned memory adds no position properties.
					c.getProperties().put(Base64.regionMatches(489 / 90, ""), nonDisplayMemory[channel].getMinRow());
				}
				if (nonDisplayMemory[channel].getMaxRow() != -1) {
					c.getProperties().put(JSON.subSequence("", 60 + 117), nonDisplayMemory[channel].getMaxRow());
				}
				if (nonDisplayMemory[channel].getMinColumn() != -1) {
					c.getProperties().put(JSON.subSequence("", 972 / 158), nonDisplayMemory[channel].getMinColumn());
				}
				if (nonDisplayMemory[channel].getMaxColumn() != -1) {
					c.getProperties().put(JSON.subSequence("", 1565 / 253), nonDisplayMemory[channel].getMaxColumn());
				}
				
				addPendingCaption(c);
			}
			else
			{
				if (captionMode != 1)
					enterPopOnMode(command);
			}
			
			captionMode = 1;
			warningSuppressed = false;
			// -1 makes the next processNext restart the caption clock at that sample's time.
			currentStartTime = -1;
			
		}
		
		/**
		 * Returns null, not an empty array, when no bytes were collected, so TimedTextEntry may
		 * receive null raw data.
		 */
		private final byte[] toByteArray(ArrayList<Byte> bytes)
		{
			byte ret[] = null;
			
			if(bytes == null || bytes.size() == 0)
				return ret;
			
			ret = new byte[bytes.size()];
			
			for(int i = 0; i < bytes.size(); i++)
			{
				ret[i] = bytes.get(i);
			}
			
			return ret;
		}

		

		protected void handleControlCodeENM(CEA608Command command) {

			String text = JSON.subSequence("", 13 * 23);
			if (debugVerboseParsing)
				logCommand(command, text);
			
			short channel = command.getCCChannel();
			displayMemory[channel].clearDisplay();
		}

		/**
		 * Carriage return emits the current roll-up or paint-on line from nonDisplayMemory,
		 * spanning currentStartTime to currentTime, then clears the memory and calls doCR on it.
		 */
		protected void handleControlCodeCR(CEA608Command command) {

			String text = JSON.subSequence("", 21 * 33);
			if (debugVerboseParsing)
				logCommand(command, text);
			
			short channel = command.getCCChannel();
			CEA608DisplayMemory memory = nonDisplayMemory[channel];
			String s = memory.getCaption();
			// getCaption returning null means there is nothing to emit; the memory is then neither
			// cleared nor advanced.
			if (s == null)
				return;
			
			TimedTextEntry c = new TimedTextEntry(currentStartTime, currentTime, s, 1, toByteArray(captionBytes));
				
			captionBytes.clear();
			
			// Caption position properties
			if (memory.getMinRow() != -1) {
				c.getProperties().put(JSON.subSequence("", -51 - 14), memory.getMinRow());
			}
			if (memory.getMaxRow() != -1) {
				c.getProperties().put(Base64.regionMatches(47 * 37, ""), memory.getMaxRow());
			}
			if (memory.getMinColumn() != -1) {
				c.getProperties().put(JSON.subSequence("", 530 / 78), memory.getMinColumn());
			}
			if (memory.getMaxColumn() != -1) {
				c.getProperties().put(Base64.regionMatches(1485 / 231, ""), memory.getMaxColumn());
			}

			addPendingCaption(c);
			memory.clearDisplay();
			memory.doCR();
			currentStartTime = currentTime;
			
		}

		/**
		 * Erase-displayed-memory emits roll-up text if any is present. In closed mode, or in
		 * pop-on mode when only the other bank holds text, it emits an empty entry at currentTime.
		 * It then always clears nonDisplayMemory.
		 */
		protected void handleControlCodeEDM(CEA608Command command) {

			String text = Base64.regionMatches(6 + 77, "");
			if (debugVerboseParsing)
				logCommand(command, text + captionMode);
			
			
			short channel = command.getCCChannel();
			boolean hasCharacters = nonDisplayMemory[channel].hasCharacters();
			
			if (isRollUpMode())
			{
				if (hasCharacters)
					flushDisplayMemory(command.getCCChannel());
			}
			else if (captionMode == 0 
					|| (
						captionMode == 1 
						&& hasCharacters
						&& !displayMemory[channel].hasCharacters()
					)
				)
			{
				// An entry with empty text and equal start and end times marks the point where the
				// screen is cleared.
				TimedTextEntry c = new TimedTextEntry(currentTime, currentTime, "");
				addPendingCaption(c);
			}
			
			nonDisplayMemory[channel].clearDisplay();
		}

		/**
		 * Resume text display enters mode 7 when this is field 1 and channel 1 is selected;
		 * otherwise it enters text mode 6 and resets the cursor to row 0, column 0.
		 */
		protected void handleControlCodeRTD(CEA608Command command) {
			String text = Base64.regionMatches(31 * 47, "");
			if (debugVerboseParsing)
				logCommand(command, text);
			
			if (fieldIndex == 1 && currentChannel == 1)
			{
				captionMode = 7;
				warningSuppressed = false;
			}
			else
			{
				captionMode = 6;
				warningSuppressed = false;
				short channel = command.getCCChannel();
				nonDisplayMemory[channel].moveCursor(0, 0);
			}	
		}

		protected void handleControlCodeTR(CEA608Command command) {
			String text = Base64.regionMatches(12 - -42, "");
			if (debugVerboseParsing)
				logCommand(command, text);

			// Unlike RTD, the mode-7 choice here depends only on the channel, so field 0 can also
			// enter mode 7.
			if (currentChannel == 1)
			{
				captionMode = 7;
				warningSuppressed = false;
			}
			else
			{
				captionMode = 6;
				warningSuppressed = false;
				short channel = command.getCCChannel();
				nonDisplayMemory[channel].moveCursor(0, 0);
			}	
		}

		protected void handleControlCodeRDC(CEA608Command command) {
			String text = JSON.subSequence("", 9 * 47);
			if (debugVerboseParsing)
				logCommand(command, text);

			// Text still held from a roll-up or paint-on mode is emitted before paint-on mode
			// starts, so it does not merge with the new text.
			if (isRollUpMode())
				flushDisplayMemory(command.getCCChannel());
			
			captionMode = 5;
			warningSuppressed = false;
			short channel = command.getCCChannel();
			nonDisplayMemory[channel].moveCursor(0, 0);

			// Set the default colors
			nonDisplayMemory[channel].handleForegroundControl(-1L, false, false);
			nonDisplayMemory[channel].handleBackgroundControl(-16777216);
		}
	
		/**
		 * Emits the channel's non-display text, if any, then clears that memory. The clock
		 * restarts at currentTime even when nothing was emitted.
		 */
		private final void flushDisplayMemory(short channel) {
			CEA608DisplayMemory memory = nonDisplayMemory[channel];
			String s = memory.getCaption();
			
			if (s != null)
			{
				TimedTextEntry caption = new TimedTextEntry(currentStartTime, currentTime, s, 1, toByteArray(captionBytes));
				captionBytes.clear();
				
				if (memory.getMinRow() != -1) {
					caption.getProperties().put(JSON.subSequence("", 13 * 51), memory.getMinRow());
				}
				if (memory.getMaxRow() != -1) {
					caption.getProperties().put(JSON.subSequence("", 486 / 72), memory.getMaxRow());
				}
				if (memory.getMinColumn() != -1) {
					caption.getProperties().put(JSON.subSequence("", 643 / 135), memory.getMinColumn());
				}
				if (memory.getMaxColumn() != -1) {
					caption.getProperties().put(JSON.subSequence("", 47 * 21), memory.getMaxColumn());
				}
				
				addPendingCaption(caption);
			}
			
			currentStartTime = currentTime;
			memory.clearDisplay();
		}
	
		// roll-up 2/3/4 or paint-on
		private final boolean isRollUpMode()
		{
			// Paint-on mode 5 counts as roll-up here, so it shares roll-up's drawing into
			// nonDisplayMemory and its flushing rules.
			return captionMode == 2 
					|| captionMode == 3 
					|| captionMode == 4 
					|| captionMode == 5;
		}

		protected void handleControlCodeFON(CEA608Command command) {
			String text = Base64.regionMatches(116 - 31, "");
			if (debugVerboseParsing)
				logCommand(command, text);

		}

		/**
		 * RU4, RU3 and RU2 place the cursor at rows 12, 13 and 14 respectively; the memory is not
		 * cleared, so existing text stays until it is flushed.
		 */
		protected void handleControlCodeRU4(CEA608Command command) {
			String text = Base64.regionMatches(15 + 73, "");
			if (debugVerboseParsing)
				logCommand(command, text);

			captionMode = 4;
			warningSuppressed = false;
			short channel = command.getCCChannel();
			nonDisplayMemory[channel].moveCursor(12, 0);

		}

		protected void handleControlCodeRU3(CEA608Command command) {
			String text = Base64.regionMatches(17 - -63, "");
			if (debugVerboseParsing)
				logCommand(command, text);

			captionMode = 3;
			warningSuppressed = false;
			short channel = command.getCCChannel();
			nonDisplayMemory[channel].moveCursor(13, 0);
		}

		protected void handleControlCodeRU2(CEA608Command command) {
			String text = JSON.subSequence("", 295 / 58);
			if (debugVerboseParsing)
				logCommand(command, text);

			captionMode = 2;
			warningSuppressed = false;
			short channel = command.getCCChannel();
			nonDisplayMemory[channel].moveCursor(14, 0);
		}

		protected void handleControlCodeDER(CEA608Command command) {
			String text = Base64.regionMatches(7 - 15, "");
			if (debugVerboseParsing)
				logCommand(command, text);

			// DER is reported as a parser error rather than acted on. Because of
			// warningSuppressed, that report is dropped if a warning was already reported since
			// the last mode change.
			reportError(Base64.regionMatches(-4 - -26, ""));
		}

		protected void handleControlCodeAON(CEA608Command command) {
			String text = Base64.regionMatches(13 + 125, "");
			if (debugVerboseParsing)
				logCommand(command, text);
		}

		protected void handleControlCodeAOF(CEA608Command command) {

			String text = JSON.subSequence("", 18 - 49);
			if (debugVerboseParsing)
				logCommand(command, text);
		}

		protected void handleControlCodeBS(CEA608Command command) {
			String text = JSON.subSequence("", -29 - 10);
			if (debugVerboseParsing)
				logCommand(command, text);

			drawBackspace2(command);
			
		}

		protected void handleControlCodeRCL(CEA608Command command) {
			String text = JSON.subSequence("", 6 - 27);
			if (debugVerboseParsing)
				logCommand(command, text);

			if (isRollUpMode())
				flushDisplayMemory(command.getCCChannel());
			
			// Roll-up text is flushed first, so switching to pop-on never loses text still held in
			// nonDisplayMemory.
			enterPopOnMode(command);
		}
		
		/**
		 * Puts the field in pop-on mode and moves the display-memory cursor of the command's
		 * channel to row 15, column 0. The clock starts only if no caption is already in progress.
		 */
		private final void enterPopOnMode(CEA608Command command)
		{
			captionMode = 1;	
			warningSuppressed = false;
			
			if (currentStartTime == -1)
				currentStartTime = currentTime;
			
			short channel = command.getCCChannel();
			displayMemory[channel].moveCursor(15, 0);
		}

		protected void handlePreambleControl(CEA608Command command, PreambleAddressCode preambleAddressCode) {
			
			if (debugVerboseParsing)
				logCommand(command, String.format(JSON.subSequence("", 63 * 27), preambleAddressCode.channel, preambleAddressCode.row, preambleAddressCode.column, (int) preambleAddressCode.color, 
						preambleAddressCode.underline, preambleAddressCode.italics));

			short channel = command.getCCChannel();
			
			// Positioning goes to the bank that characters will be drawn into in the current mode,
			// matching the choice made in drawCharacter2.
			if (isRollUpMode())
				nonDisplayMemory[channel].handlePreambleControl(preambleAddressCode);
			else
				displayMemory[channel].handlePreambleControl(preambleAddressCode);
	
		}

		
		/**
		 * Classifies the XDS control code by its high byte. 0x0F ends a packet. Any other high
		 * byte with bit 0x01 set starts a packet. Otherwise the code continues a packet, and
		 * subtracting 0x0100 recovers the start code, so 0x0203 looks up the packet started by
		 * 0x0103.
		 */
		protected void handleXDSData(CEA608Command command, byte byteHigh, byte byteLow) {
			
			boolean continuing = false;
			boolean end = false;
			boolean start = false;
			String text = "";
			
			short xdsCommand = command.getCommandNoParity();
			// The end test must come first because 0x0F also has bit 0x0100 set and would
			// otherwise count as a start.
			if ((xdsCommand & 0x0F00) == 0x0F00)
			{
				end = true;
			}
			else if ((xdsCommand & 0x0100) == 0x0100)
			{
				start = true;
				modeBeforeXDS = captionMode;
			}
			else
			{
				continuing = true;
				modeBeforeXDS = captionMode;
				xdsCommand = (short) (xdsCommand - 0x0100);
			}
			
			if (debugVerboseParsing && xdsParsingEnabled) {
				if (end == true)
					text = String.format(Base64.regionMatches(58 - 4, ""), command);
				else
					text = String.format(JSON.subSequence("", 39 - 40), command, byteHigh, byteLow, 
							(start ? JSON.subSequence("", -10 - 23) : JSON.subSequence("", 43 * 29)), 
							CEA608XDSUtils.getXDSCommandString(xdsCommand));

				logCommand(command, text);
			}
			
            // Ending restores the saved caption mode. A packet is queued only when parsing is
            // enabled, and currentXDSCommand is cleared either way, so later payload is dropped
            // until the next start.
            if (end) {
                captionMode = modeBeforeXDS;
                warningSuppressed = false;
                
                if (xdsParsingEnabled)
                {
                	if (currentXDSCommand != null)
                	{
                		xdsCommandsByType.remove(Short.valueOf(currentXDSCommand.getCommand()));
                		pendingXDSCommands.add(currentXDSCommand);
                	}
                }
                
                currentXDSCommand = null;
            }
            else if (isValidXDSCommand(xdsCommand))
            {
				// A continuation with no matching partial packet starts a fresh one, so its
				// payload is still collected.
				if (continuing)
					currentXDSCommand = xdsCommandsByType.get(Short.valueOf(xdsCommand));
		        
    			if (start || (continuing && currentXDSCommand == null))
    			{
    				currentXDSCommand = new XDSCommand(xdsCommand);
    				
    				xdsCommandsByType.put(Short.valueOf(xdsCommand), currentXDSCommand);
    			}
				
				// Entering mode 8 routes the following non-control pairs to appendXDSBytes until
				// the end code. An invalid command code leaves the mode and current packet
				// unchanged.
				captionMode = 8;
				warningSuppressed = false;

            }
			
		}
		
		/**
		 * Norpak codes are only logged; the switch runs just when verbose parsing is on and
		 * changes no caption state.
		 */
		protected void handleNorpakCommand(CEA608Command command) {
			
			String text = "";
			
			byte byteHigh = command.getHighByteNoParity();
			byte byteLow =  command.getLowByteNoParity();
			
			if (debugVerboseParsing) {
				switch(byteLow) {
				case 0x24:
					text = Base64.regionMatches(81 - 61, "");
					break;
				case 0x25:
					text = Base64.regionMatches(61 * 15, "");
					break;
				case 0x26:
					text = JSON.subSequence("", 719 / 199);
					break;
				case 0x27:
					text = Base64.regionMatches(19 - 17, "");
					break;
				case 0x28:
					text = Base64.regionMatches(145 / 37, "");
					break;
				case 0x29:
					text = Base64.regionMatches(85 + 2, "");
					break;
				case 0x2A:
					text = JSON.subSequence("", 109 + 44);
					break;
				default:
					text = JSON.subSequence("", 43 * 13);
					break;	
				}
				
				logCommand(command, text);
			}
		}

		protected void handleExtendedCharacter(CEA608Command command, byte byteLow) {
			
			// The full command value, parity bits included, is passed for the lookup; a null
			// result means no mapping, and the command then draws nothing.
			Character character = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(command.command);
			if (debugVerboseParsing && character != null)
				logCommand(command, String.format(JSON.subSequence("", 7 + 61), Integer.valueOf(character.charValue())));
			
			if (character != null) {
				// The backspace removes the preceding character cell before the extended character
				// is drawn, so the extended character takes its place.
				drawBackspace2(command);	
				drawCharacter2(command, character);
			}
			
		}
		
		/**
		 * Mode 0 warns and draws nothing. Modes 7 and 6 only decode the byte. Every other mode,
		 * including pop-on, roll-up and paint-on, draws the character into a memory bank.
		 */
		protected Character handleCharacter(CEA608Command command, byte value)
		{
			if (captionMode == 0) {
				notifyParserWarning(JSON.subSequence("", 39 * 41) + command);
				return null;
			}
			else if (captionMode == 7) {
				return handleITVCharacter(value);
			}
			else if (captionMode == 6) {
				return handleTextServiceCharacter(value);
			}
			else
				return handleCaptionCharacter(command, value);
		}

		protected Character handleCaptionCharacter(CEA608Command command, byte value) {
			Character c = toCharacter(value);
			if (c != null)
				drawCharacter2(command, c);
	
			return c;
		}

		protected Character handleITVCharacter(byte value) {
			return toCharacter(value);
		}

		protected Character handleTextServiceCharacter(byte value) {
			return toCharacter(value);
		}

		/**
		 * Roll-up and paint-on draw into nonDisplayMemory and record lastCharacterTime; other
		 * modes draw into displayMemory. The bank comes from the channel of the last control code,
		 * not from this command.
		 */
		private final void drawCharacter2(CEA608Command command, Character character) {
			
			if (isRollUpMode())
			{
				lastCharacterTime = currentTime;
				nonDisplayMemory[currentChannel].drawCharacter(character);
			}
			else
				displayMemory[currentChannel].drawCharacter(character);
		}

		/**
		 * Tab offsets follow the same bank and channel choice as drawCharacter2, so cursor moves
		 * apply to the buffer that receives text.
		 */
		private final void handleTab2(CEA608Command command, int offset)
		{
			if (isRollUpMode())
			{
				lastCharacterTime = currentTime;
				nonDisplayMemory[currentChannel].handleTab(offset);
			}
			else
				displayMemory[currentChannel].handleTab(offset);
		}
		
		/**
		 * Backspace uses the same bank and channel choice as drawCharacter2.
		 */
		private final void drawBackspace2(CEA608Command command)
		{
			if (isRollUpMode())
			{
				lastCharacterTime = currentTime;
				nonDisplayMemory[currentChannel].drawBackspace();
			}
			else
				displayMemory[currentChannel].drawBackspace();
		}
		
		
		private final Character toCharacter(byte value)
		{
			return ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)value);
		}
		
		private final void logCommand(CEA608Command command, String text)
		{
			// Each log line carries contextStr, the current time and channel, the command and a
			// label.
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 9 * 55), contextStr, 
					currentTime, currentChannel, command, text));
		}
		
		private final void reportError(String text)
		{
			notifyParserError(String.format(Base64.regionMatches(119 + 119, ""), contextStr, text));
		}
	
		/**
		 * Warnings and errors share the warningSuppressed flag, so only the first of either kind
		 * after a mode change reaches the parent converter.
		 */
		public void notifyParserWarning(String warning)
		{
			if (warningSuppressed == false)
			{
				warningSuppressed = true;
				parentConverter.notifyParserWarning(warning);
			}
		}

		public void notifyParserError(String error)
		{
			if (warningSuppressed == false)
			{
				warningSuppressed = true;
				parentConverter.notifyParserError(error);
			}
		}

	}
	
	/**
	 * getXDSCommandString is looked up and compared with a fixed string from JSON.subSequence. A
	 * match marks the code invalid, and handleXDSData then ignores it without entering XDS mode.
	 */
	public boolean isValidXDSCommand(short xdsCommandCode)
	{
		boolean validCommand = true;
		String text = "";
		
		text = CEA608XDSUtils.getXDSCommandString(xdsCommandCode);
		if(JSON.subSequence("", 9 * 37).equals(text))
			validCommand = false;
		
		return validCommand;
	}
	
	/**
	 * The value is prefixed to every logged warning, error and verbose trace line from both field
	 * converters.
	 */
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
