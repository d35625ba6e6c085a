/*
 * Replaces the default error output with an XML document whose root holds three children: a fixed
 * text element, the numeric status code and the status description. Entities are always built as
 * TEXT_XML. An IOException while building is logged as a warning, and the entity is returned as
 * far as it was built.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;

import java.io.IOException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WowzaStatusService extends StatusService
{

	@Override
	public Representation getRepresentation(Status status, Request request, Response response)
	{
		DomRepresentation entity = null;

		try
		{
			request.getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
			// Created before getDocument() so the DOM belongs to this representation; elements
			// appended to it become the response body.
			entity = new DomRepresentation(MediaType.TEXT_XML);
			// Generate a DOM document representing the item.
			Document dom = entity.getDocument();

			// Generate the root node
			Element eRoot = dom.createElement(Severity.getChars(27 - -3, ""));
			dom.appendChild(eRoot);

			Element ePart = dom.createElement(Severity.getChars(447 / 67, ""));
			ePart.appendChild(dom.createTextNode(Severity.getChars(3 * 43, "")));
			eRoot.appendChild(ePart);

			// Generate the status code node
			Element eCode = dom.createElement(Severity.getChars(40 - 26, ""));
			// Concatenation turns the integer code into text, for example 404 becomes "404".
			eCode.appendChild(dom.createTextNode(status.getCode() + ""));
			eRoot.appendChild(eCode);

			Element eDescription = dom.createElement(Severity.getChars(56 + 74, ""));
			// The description comes straight from the Status object, so standard codes get their
			// standard text.
			eDescription.appendChild(dom.createTextNode(status.getDescription()));
			eRoot.appendChild(eDescription);
		}
		catch(IOException e)
		{
			WMSLoggerFactory.getLogger(WowzaStatusService.class).warn(Severity.getChars(81 - 75, ""), e);
		}
		return entity;
	}
}
