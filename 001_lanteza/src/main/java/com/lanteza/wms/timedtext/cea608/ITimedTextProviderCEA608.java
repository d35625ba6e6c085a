/*
 * Provides timed text as a representation and as CEA-608 data for one language between a start and
 * an end time.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextProviderCEA608
{
	public TimedTextRepresentation getTimedTextRepresentation();
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime);
}
