/*
 * JAXB object registry with one factory method, which returns a new DynamicsRetrieveMultipleResult
 * with result and isSpecified unset.
 */
package com.talsatra.integration.dynamics.datatype;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
@SuppressWarnings("all")
public class ObjectFactory {

    public ObjectFactory() {

    }

    public DynamicsRetrieveMultipleResult createDynamicsRetrieveMultipleResult() {
        return new DynamicsRetrieveMultipleResult();
    }
}
