/*
 * JAXB-bound holder for the outcome of a search call, exposing one TypedValue under the element
 * "result" in the package's namespace.
 */
package com.talsatra.integration.salesforce.datatype;

import com.appiancorp.suiteapi.type.TypedValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SalesforceSearchResult", propOrder = {"result"})
public class SalesforceSearchResult {
    // Required and nillable, so the element is always written, as nil when unset.
    @XmlElement(required = true, nillable = true)
    protected TypedValue result;

    public TypedValue getResult() {
        return this.result;
    }

    public void setResult(final TypedValue value) {
        this.result = value;
    }
}
