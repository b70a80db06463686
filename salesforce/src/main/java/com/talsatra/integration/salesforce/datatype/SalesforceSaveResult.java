/*
 * JAXB-bound holder for the outcome of a save call, exposing one TypedValue under the element
 * "result" in the package's namespace.
 */
package com.talsatra.integration.salesforce.datatype;

import com.appiancorp.suiteapi.type.TypedValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SalesforceSaveResult", propOrder = {"result"})
public class SalesforceSaveResult {
    // Required and nillable, so the element is always written, as nil when unset.
    @XmlElement(required = true, nillable = true)
    protected TypedValue result;

    public TypedValue getResult() {
        return result;
    }

    public void setResult(final TypedValue value) {
        this.result = value;
    }

    // Delegates to the TypedValue's own toString, and prints "[result=null]" when unset.
    @Override
    public String toString() {
        return "[result=" + result + "]";
    }
}
