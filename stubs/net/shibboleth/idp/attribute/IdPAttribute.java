/* Stand-in for the Identity Provider's attribute class, which the IdP provides at run time; not part of the plug-in jar. */
package net.shibboleth.idp.attribute;

import java.util.Collections;
import java.util.List;

/** An attribute: its id and its values. */
public class IdPAttribute {

    /** Attribute id. */
    private final String id;

    /** Attribute values, in their order. */
    private List<IdPAttributeValue> values = Collections.emptyList();

    /** Constructor.
     * @param attributeId attribute id
     */
    public IdPAttribute(final String attributeId) {
        id = attributeId;
    }

    /** @return attribute id */
    public String getId() {
        return id;
    }

    /** @return attribute values */
    public List<IdPAttributeValue> getValues() {
        return values;
    }

    /** @param newValues attribute values */
    public void setValues(final List<IdPAttributeValue> newValues) {
        values = newValues;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "IdPAttribute{id=" + id + ", values=" + values + "}";
    }
}
