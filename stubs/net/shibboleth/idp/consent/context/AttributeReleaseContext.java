/* Stand-in for the Identity Provider's attribute release context, which the IdP provides at run time; not part of the plug-in jar. */
package net.shibboleth.idp.consent.context;

import java.util.LinkedHashMap;
import java.util.Map;

import net.shibboleth.idp.attribute.IdPAttribute;

import org.opensaml.messaging.context.BaseContext;

/** Holds the attributes that release consent is asked for, by attribute id. */
public class AttributeReleaseContext extends BaseContext {

    /** Consentable attributes by id. */
    private final Map<String, IdPAttribute> consentableAttributes = new LinkedHashMap<>();

    /** @return the live map of consentable attributes by id */
    public Map<String, IdPAttribute> getConsentableAttributes() {
        return consentableAttributes;
    }
}
