/**
 * Sets the default XML namespace for JAXB mappings in this package.
 */
@XmlSchema(namespace = "http://www.talsatra.com/ae/types/")
package com.talsatra.integration.dynamics.datatype;

import javax.xml.bind.annotation.XmlSchema;
