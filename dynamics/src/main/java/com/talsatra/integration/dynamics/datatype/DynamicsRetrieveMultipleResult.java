package com.talsatra.integration.dynamics.datatype;

import com.appiancorp.suiteapi.type.TypedValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicsRetrieveMultipleResult", propOrder = {
    "result",
    "isSpecified"
}, namespace = "com/talsatra/integration/dynamics/datatype/")
@SuppressWarnings("all")
public class DynamicsRetrieveMultipleResult {

    @XmlElement(required = true, nillable = true)
    protected TypedValue result;
    @XmlElement(required = true, type = Boolean.class, nillable = true)
    protected Boolean isSpecified;

    public DynamicsRetrieveMultipleResult() {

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
     * Gets the value of the isSpecified property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIsSpecified() {
        return isSpecified;
    }

    /**
     * Sets the value of the isSpecified property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsSpecified(Boolean value) {
        this.isSpecified = value;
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
        return "DynamicsRetrieveMultipleResult{" +
            "result=" + result +
            ", isSpecified=" + isSpecified +
            '}';
    }
}
