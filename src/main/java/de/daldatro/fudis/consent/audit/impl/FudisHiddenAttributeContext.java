/*
 * Holds a mutable map of attributes keyed by name, attached as a subcontext so that later steps
 * can still find an attribute that may be dropped from the released set.
 */
package de.daldatro.fudis.consent.audit.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import net.shibboleth.idp.attribute.IdPAttribute;
import net.shibboleth.utilities.java.support.annotation.constraint.Live;
import net.shibboleth.utilities.java.support.annotation.constraint.NonnullElements;

import org.opensaml.messaging.context.BaseContext;

/** Context to give the possibility to see some attributes as hidden from the {@link org.opensaml.messaging.handler.MessageHandler}s. */
public class FudisHiddenAttributeContext extends BaseContext {
    
    /** Attributes. */
    @Nonnull @NonnullElements @Live
    private final Map<String, IdPAttribute> hiddenAttributes;

    /** Constructor. */
    public FudisHiddenAttributeContext() {
        super();
        // LinkedHashMap keeps insertion order, so iteration and toString list the attributes in
        // the order they were put.
        hiddenAttributes = new LinkedHashMap<>();
    }

    /** Returns the attributes.
     * @return attributes
     */
    @Nonnull @NonnullElements @Live
    public Map<String, IdPAttribute> getHiddenAttributes() {
        // Returns the live map itself, not a copy; callers fill the context by putting entries
        // into it.
        return hiddenAttributes;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "FudisHiddenAttributeContext{" +
                "hiddenAttributes=" + hiddenAttributes +
                "} " + super.toString();
    }
    
}
