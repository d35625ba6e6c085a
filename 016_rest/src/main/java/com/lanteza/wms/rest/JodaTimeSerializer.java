/*
 * Jackson serializer that writes a Joda DateTime as a string formatted with one shared pattern.
 */
package com.lanteza.wms.rest;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class JodaTimeSerializer extends JsonSerializer<DateTime> {

    /**
     * Joda formatters are immutable and thread-safe, so a single static instance serves all
     * concurrent serializations.
     */
    private static DateTimeFormatter formatter = DateTimeFormat.forPattern(Severity.getChars(79, "")); 

    @Override
    public void serialize( DateTime dateTime, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException, JsonProcessingException {
        // The formatted text goes through writeObject as a String, so the JSON value is a quoted
        // string, not a number.
        jsonGenerator.writeObject(formatter.print(dateTime));
    }
}
