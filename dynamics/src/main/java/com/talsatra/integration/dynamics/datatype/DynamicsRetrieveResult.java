package com.talsatra.integration.dynamics.datatype;

import com.appiancorp.suiteapi.type.TypedValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicsRetrieveResult", propOrder = {
    "result"
}, namespace = "com/talsatra/integration/dynamics/datatype/")
@SuppressWarnings("all")
public class DynamicsRetrieveResult {

    @XmlElement(required = true, nillable = true)
    protected TypedValue result;

    public DynamicsRetrieveResult() {

    }

    /**
     * Gets the value of the result property.
     * 
     * @return
     *     possible object is
     *     {@link TypedValue }
     *     
     */
    public TypedValue getResult() {
        return result;
    }

    /**
     * Sets the value of the result property.
     * 
     * @param value
     *     allowed object is
     *     {@link TypedValue }
     *     
     */
    public void setResult(TypedValue value) {
        this.result = value;
    }

    /**
     * Returns a string representation of this object.
     *
     * @return
     *      A string representation of this object
     *
     */
    @Override
    public String toString() {
        return "DynamicsRetrieveResult{" +
            "result=" + result +
            '}';
    }

}
