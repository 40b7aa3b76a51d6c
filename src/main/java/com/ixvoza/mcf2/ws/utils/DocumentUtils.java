/*
 * Serializes any XML Source to a String. Each call builds an identity Transformer from a new
 * TransformerFactory and writes into a StringWriter; transform failures propagate as
 * TransformerException.
 */
package com.ixvoza.mcf2.ws.utils;

import java.io.StringWriter;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

/**
 * XML document helpers.
 */
public abstract class DocumentUtils {

    /**
     * @return the source as an XML string
     */
    public static String convertSource(Source source) throws TransformerException {
        StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(source, new StreamResult(writer));
        return writer.toString();
    }

}
