/*
 * JAXB-bound record pairing a business object name with a list of SalesforceField attributes. It
 * serializes boName first and then the attributes, in the package's namespace.
 */
package com.talsatra.integration.salesforce.datatype;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SalesforceRecord", propOrder = {"boName", "attributes"})
public class SalesforceRecord {
    @XmlElement(required = true, nillable = true)
    protected String boName;
    // Required and nillable; an empty list, however, writes no attribute elements at all.
    @XmlElement(required = true, nillable = true)
    protected List<SalesforceField> attributes;

    public String getBoName() {
        return boName;
    }

    public void setBoName(final String value) {
        boName = value;
    }

    // Lazily creates the list, so callers can add attributes to the returned live list without a
    // null check.
    public List<SalesforceField> getAttributes() {
        if (attributes == null) {
            attributes = new ArrayList<>();
        }
        return this.attributes;
    }

    // Stores the given list by reference, so later changes to it by the caller show up in this
    // record.
    public void setAttributes(ArrayList<SalesforceField> attributes) {
        this.attributes = attributes;
    }
}
