/*
 * JAXB-bound wrapper that serializes a list of SalesforceRecord entries as repeated "Result"
 * elements in the package's namespace.
 */
package com.talsatra.integration.salesforce.datatype;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SalesforceDescribeSObjectsResult", propOrder = {"result"})
public class SalesforceDescribeSObjectsResult {

    // The element name is capitalized, unlike the Java field, so XML consumers must use "Result".
    @XmlElement(name = "Result", required = true, nillable = true)
    protected List<SalesforceRecord> result;

    // Lazily creates the list, so callers may add to the returned live list and never see null.
    public List<SalesforceRecord> getResult() {
        if (result == null) {
            result = new ArrayList<>();
        }
        return this.result;
    }

    // Stores the given list by reference; passing null resets it to be recreated empty on the next
    // get.
    public void setResult(ArrayList<SalesforceRecord> result) {
        this.result = result;
    }
}
