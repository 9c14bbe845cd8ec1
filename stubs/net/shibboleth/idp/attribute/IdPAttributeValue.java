/* Stand-in for the Identity Provider's attribute value class, which the IdP provides at run time; not part of the plug-in jar. */
package net.shibboleth.idp.attribute;

/** One value of an attribute, as a string. */
public class IdPAttributeValue {

    /** The value as shown. */
    private final String displayValue;

    /** Constructor.
     * @param value the value
     */
    public IdPAttributeValue(final String value) {
        displayValue = value;
    }

    /** @return the value as shown */
    public String getDisplayValue() {
        return displayValue;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return displayValue;
    }
}
