/*
 * JAXB root element echoRequest in namespace urn:mcf2:example, with one text child; JAXB needs the
 * no-argument constructor to unmarshal it.
 */
package com.ixvoza.mcf2.example;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request of the example operation.
 */
@XmlRootElement(name = "echoRequest", namespace = "urn:mcf2:example")
public class EchoRequest {

    @XmlElement(namespace = "urn:mcf2:example")
    public String text;

    public EchoRequest() {
    }

    public EchoRequest(String text) {
        this.text = text;
    }

}
