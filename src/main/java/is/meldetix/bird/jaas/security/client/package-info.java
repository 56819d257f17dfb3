/**
 * Sets the default XML namespace for JAXB-bound classes in this package.
 */
@XmlSchema(namespace = "http://security.bird.meldetix.is/")
package is.meldetix.bird.jaas.security.client;

import javax.xml.bind.annotation.XmlSchema;
