/*
 * JAXB-bound holder for the outcome of a delete call, exposing one TypedValue under the element
 * "result" in the package's namespace.
 */
package com.talsatra.integration.salesforce.datatype;

import com.appiancorp.suiteapi.type.TypedValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SalesforceDeleteResult", propOrder = {"result"})
public class SalesforceDeleteResult {
    // Required and nillable, so the element is always written and carries xsi:nil when the field
    // is null.
    @XmlElement(required = true, nillable = true)
    protected TypedValue result;

    public TypedValue getResult() {
        return result;
    }

    public void setResult(final TypedValue value) {
        this.result = value;
    }
}
