/*
 * JAXB root element echoResponse in namespace urn:mcf2:example, holding the echoed text; JAXB
 * needs the no-argument constructor to unmarshal it.
 */
package com.ixvoza.mcf2.example;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response of the example operation.
 */
@XmlRootElement(name = "echoResponse", namespace = "urn:mcf2:example")
public class EchoResponse {

    @XmlElement(namespace = "urn:mcf2:example")
    public String text;

    public EchoResponse() {
    }

    public EchoResponse(String text) {
        this.text = text;
    }

}
