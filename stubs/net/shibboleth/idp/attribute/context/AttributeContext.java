/* Stand-in for the Identity Provider's attribute context, which the IdP provides at run time; not part of the plug-in jar. */
package net.shibboleth.idp.attribute.context;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.shibboleth.idp.attribute.IdPAttribute;

import org.opensaml.messaging.context.BaseContext;

/** Holds the attributes of a request, by attribute id. */
public class AttributeContext extends BaseContext {

    /** Attributes by id. */
    private Map<String, IdPAttribute> attributes = new LinkedHashMap<>();

    /** @return attributes by id */
    public Map<String, IdPAttribute> getIdPAttributes() {
        return attributes;
    }

    /** Replaces the attributes with the given ones, keyed by their ids.
     * @param newAttributes attributes
     */
    public void setIdPAttributes(final Collection<IdPAttribute> newAttributes) {
        attributes = new LinkedHashMap<>();
        for (final IdPAttribute attribute : newAttributes) {
            attributes.put(attribute.getId(), attribute);
        }
    }
}
