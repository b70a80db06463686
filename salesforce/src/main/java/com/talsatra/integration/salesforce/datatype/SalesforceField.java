/*
 * JAXB-bound field of a described business object: its name and the Java type of its values, in the
 * package's namespace.
 */
package com.talsatra.integration.salesforce.datatype;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SalesforceField", propOrder = {"name", "type"})
public class SalesforceField {
    @XmlElement(required = true, nillable = true)
    protected String name;
    @XmlElement(required = true, nillable = true)
    protected String type;

    public String getName() {
        return name;
    }

    public void setName(final String value) {
        name = value;
    }

    public String getType() {
        return type;
    }

    public void setType(final String value) {
        type = value;
    }
}
