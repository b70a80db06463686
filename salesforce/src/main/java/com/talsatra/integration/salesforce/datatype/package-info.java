/**
 * Puts every JAXB type in this package into one shared XML namespace.
 */
@XmlSchema(namespace = "http://www.talsatra.com/ae/types/")
package com.talsatra.integration.salesforce.datatype;

import javax.xml.bind.annotation.XmlSchema;
