package de.daldatro.fudis.consent.audit.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.attribute.IdPAttribute;
import net.shibboleth.idp.attribute.IdPAttributeValue;
import net.shibboleth.idp.attribute.context.AttributeContext;
import net.shibboleth.idp.consent.context.AttributeReleaseContext;
import net.shibboleth.idp.profile.context.RelyingPartyContext;
import net.shibboleth.utilities.java.support.logic.Constraint;
import net.shibboleth.utilities.java.support.primitive.StringSupport;

import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.context.ProfileRequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A {@link Function} that extract the value for exactly one attribute out of the incoming attributes
 * and supports hiding the original attribute if wanted. */
public class SingleAttributeValuesExtractor implements Function<ProfileRequestContext, Collection<String>> {

    /** Class logger. */
    @Nonnull private static final Logger LOGGER = LoggerFactory.getLogger(SingleAttributeValuesExtractor.class);

    /** Strategy used to look up the {@link AttributeContext} to operate on. */
    @Nonnull private Function<ProfileRequestContext, AttributeContext> attributeContextLookupStrategy;

    /** Strategy used to look up the {@link AttributeReleaseContext} to operate on. */
    @Nonnull private Function<ProfileRequestContext,AttributeReleaseContext> attributeReleaseContextLookupStrategy;

    /** Field that separates the attribute name from the values in the `singleValueWithAttributeName`-mode. */
    @Nonnull private String attributeNameValueSeparator = ":";

    /** if `asSingleValue` is set to `true`, this String will be used to join all values to one. */
    @Nonnull private String attributeValueSeparator = ";";

    /** The name of the attribute to extract. */
    @Nullable private String attributeName;
    
    /** Whether the original attribute should still be released. */
    private boolean releaseAttribute = true;
    
    /** Adds the attribute name at the front in the single value mode. */
    private boolean singleValueWithAttributeName = false;
    
    /** Joins all values to one, with the attributeValueSeparator as separator in between. */
    private boolean asSingleValue = false;
    
    /** Uses only the first value when there are more. */
    private boolean useOnlyFirstValue = false;

    /** Constructor. */
    public SingleAttributeValuesExtractor() {
        super();

        // Default path: the RelyingPartyContext child of the request, then its AttributeContext
        // child.
        attributeContextLookupStrategy = new ChildContextLookup<>(AttributeContext.class)
                .compose(new ChildContextLookup<>(RelyingPartyContext.class));
        // By default the AttributeReleaseContext is looked up as a direct child of the profile
        // request context.
        attributeReleaseContextLookupStrategy = new ChildContextLookup<>(AttributeReleaseContext.class);
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public Collection<String> apply(@Nullable ProfileRequestContext profileRequestContext) {
        // With no attribute name set, nothing is extracted and no context is touched.
        if (null == attributeName) {
            return Collections.emptyList();
        }
        
        // Stays empty if the AttributeContext is missing or lacks the attribute, so the result is
        // never null.
        Collection<String> resultValues = new ArrayList<>();
        final AttributeContext attrCtx = attributeContextLookupStrategy.apply(profileRequestContext);
        if (null != attrCtx && attrCtx.getIdPAttributes().containsKey(attributeName)) {
            final Map<String, IdPAttribute> attributes = attrCtx.getIdPAttributes();
            final IdPAttribute attr = attributes.get(attributeName);
            // Values become display strings in their original order; a null value list gives an
            // empty list.
            resultValues = idpAttributeValuesAsStringValues(attr.getValues());
            if (asSingleValue) {
                // Example: attribute id mail, values a and b, name mode on, separators ":" and ";"
                // gives "mail:a;b". With no values it gives "mail:", or "" without name mode.
                String singleResultValue = "";
                if (singleValueWithAttributeName) {
                    singleResultValue += attr.getId();
                    singleResultValue += attributeNameValueSeparator;
                }
                // The first-value option only applies in single-value mode. With exactly one
                // value, joining gives the same string anyway.
                if (useOnlyFirstValue && resultValues.size() > 1) {
                    singleResultValue += resultValues.iterator().next();
                } else {
                    singleResultValue += String.join(attributeValueSeparator, resultValues);
                }
                
                // Always exactly one element here, even when the attribute has no values.
                resultValues = Collections.singleton(singleResultValue);
            }
    
            final AttributeReleaseContext attrRelCtx = attributeReleaseContextLookupStrategy
                    .apply(profileRequestContext);
            // The hidden context is only built for attributes that are consentable in the release
            // context.
            if (null != attrRelCtx && attrRelCtx.getConsentableAttributes().containsKey(attributeName)) {
                // build FudisHiddenAttributeContext
                final FudisHiddenAttributeContext fudisHiddenAttributeContext =
                        new FudisHiddenAttributeContext();
                // Stored before the removal below, so the hidden context still holds the attribute
                // once it is no longer consentable.
                fudisHiddenAttributeContext.getHiddenAttributes().put(attributeName,
                        attrRelCtx.getConsentableAttributes().get(attributeName));
                LOGGER.info("Create {}", fudisHiddenAttributeContext);
                // Passing true replaces any FudisHiddenAttributeContext already on this release
                // context, so only the latest one is kept.
                attrRelCtx.addSubcontext(fudisHiddenAttributeContext, true);
                if (!releaseAttribute) {
                    attrRelCtx.getConsentableAttributes().remove(attributeName);
                }
            }
            
            // This runs whether or not a release context was found, so a non-released attribute
            // always leaves the AttributeContext.
            if (!releaseAttribute) {
                // Remove original attribute.
                attrCtx.setIdPAttributes(filterAttributes(attributes));
            }
        }
        
        // Callers get a read-only view and cannot alter the values.
        return Collections.unmodifiableCollection(resultValues);
    }
    
    /**
     * Return a collection of Strings from a collection of IdPAttributeValues.
     *
     * @param values of the attribute
     * @return collection of Strings
     */
    private Collection<String> idpAttributeValuesAsStringValues(List<IdPAttributeValue> values) {
        if (values == null) {
            return Collections.emptyList();
        }
        final List<String> stringValues = new ArrayList<>();
        for (IdPAttributeValue value : values) {
            stringValues.add(value.getDisplayValue());
        }
        return stringValues;
    }

    /**
     * Filter the single attribute out of all attributes.
     *
     * @param unfilteredAttributes the list of all available attributes
     * @return filtered collection of attributes without the single attribute
     */
    private Collection<IdPAttribute> filterAttributes(Map<String, IdPAttribute> unfilteredAttributes) {
        // Works on a copy so the AttributeContext's map is not changed in place. The HashMap does
        // not keep the original attribute order.
        Map<String, IdPAttribute> filteredAttributes = new HashMap<>(unfilteredAttributes);
        filteredAttributes.remove(attributeName);
        return Collections.unmodifiableCollection(filteredAttributes.values());
    }

    /**
     * Set the lookup strategy for the {@link AttributeContext} to operate on.
     *
     * @param newAttributeContextLookupStrategy lookup strategy
     */
    public void setAttributeContextLookupStrategy(
            @Nullable Function<ProfileRequestContext, AttributeContext> newAttributeContextLookupStrategy) {
        // A null strategy is rejected at once rather than failing later inside apply.
        attributeContextLookupStrategy = Constraint.isNotNull(newAttributeContextLookupStrategy,
                "AttributeContext lookup strategy cannot be null.");
    }

    /**
     * Sets the lookup strategy for the {@link AttributeReleaseContext} to operate on.
     *
     * @param newAttributeReleaseContextLookupStrategy strategy used to access the attribute consent tracking context
     */
    public void setAttributeReleaseContextLookupStrategy(
            @Nonnull Function<ProfileRequestContext, AttributeReleaseContext>
                    newAttributeReleaseContextLookupStrategy) {
        // A null strategy is rejected at once rather than failing later inside apply.
        attributeReleaseContextLookupStrategy = Constraint.isNotNull(newAttributeReleaseContextLookupStrategy,
                "AttributeReleaseContext lookup strategy cannot be null.");
    }

    /**
     * Sets the {@link #attributeNameValueSeparator}.
     *
     * @param newAttributeNameValueSeparator attribute name value separator
     */
    public void setAttributeNameValueSeparator(@Nullable final String newAttributeNameValueSeparator) {
        // Null leaves the current separator as is. The value is trimmed, so a whitespace-only
        // separator throws, and " ; " is stored as ";".
        if (newAttributeNameValueSeparator == null) {
            return;
        }
        attributeNameValueSeparator = Constraint.isNotNull(
                StringSupport.trimOrNull(newAttributeNameValueSeparator),
                String.format("AttributeNameValueSeparator property did not have a valid value: '%s'",
                        newAttributeNameValueSeparator)
        );
    }
    
    /**
     * Sets the {@link #attributeValueSeparator}.
     *
     * @param newAttributeValueSeparator attribute value separator
     */
    public void setAttributeValueSeparator(@Nullable final String newAttributeValueSeparator) {
        // Null leaves the current separator as is. The value is trimmed, so a whitespace-only
        // separator throws.
        if (newAttributeValueSeparator == null) {
            return;
        }
        attributeValueSeparator = Constraint.isNotNull(
                StringSupport.trimOrNull(newAttributeValueSeparator),
                String.format("AttributeValueSeparator property did not have a valid value: '%s'",
                        newAttributeValueSeparator)
        );
    }
    
    /**
     * Sets the {@link #attributeName}.
     *
     * @param newAttributeName attribute name
     */
    public void setAttributeName(@Nullable final String newAttributeName) {
        // Null leaves the name unset. The name is trimmed before being used as a map key, and a
        // blank name throws.
        if (newAttributeName == null) {
            return;
        }
        attributeName = Constraint.isNotNull(
                StringSupport.trimOrNull(newAttributeName),
                String.format("AttributeName property did not have a valid value: '%s'",
                        newAttributeName)
        );
    }
    
    /**
     * Sets the {@link #releaseAttribute}.
     *
     * @param newReleaseAttribute release attribute
     */
    public void setReleaseAttribute(@Nullable final Boolean newReleaseAttribute) {
        // Unlike the string setters, null is not ignored here and throws.
        releaseAttribute = Constraint.isNotNull(
                newReleaseAttribute,
                "ReleaseAttribute Boolean cannot be null."
        );
    }
    
    /**
     * Sets the {@link #singleValueWithAttributeName}.
     *
     * @param newSingleValueWithAttributeName sets single value with attributeName
     */
    public void setSingleValueWithAttributeName(@Nullable final Boolean newSingleValueWithAttributeName) {
        singleValueWithAttributeName = Constraint.isNotNull(
                newSingleValueWithAttributeName,
                "SingleValueWithAttributeName Boolean cannot be null."
        );
    }
    
    /**
     * Sets the {@link #asSingleValue}.
     *
     * @param newAsSingleValue as single value
     */
    public void setAsSingleValue(@Nullable final Boolean newAsSingleValue) {
        asSingleValue = Constraint.isNotNull(
                newAsSingleValue,
                "AsSingleValue Boolean cannot be null."
        );
    }
    
    /**
     * Sets the {@link #useOnlyFirstValue}.
     *
     * @param newUseOnlyFirstValue use only first value
     */
    public void setUseOnlyFirstValue(@Nullable final Boolean newUseOnlyFirstValue) {
        useOnlyFirstValue = Constraint.isNotNull(
                newUseOnlyFirstValue,
                "UseOnlyFirstValue Boolean cannot be null."
        );
    }
}
