package de.daldatro.fudis.consent.audit.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import net.shibboleth.idp.attribute.IdPAttribute;
import net.shibboleth.idp.attribute.IdPAttributeValue;
import net.shibboleth.idp.attribute.context.AttributeContext;
import net.shibboleth.idp.consent.context.AttributeReleaseContext;
import net.shibboleth.idp.profile.context.RelyingPartyContext;

import org.opensaml.profile.context.ProfileRequestContext;

/** Does the IdP's part for one request: builds its context tree from the arguments (one attribute each, as
 * {@code id=value,value}), configures the extractor from {@code -D} properties named as its setters' properties,
 * applies it once as the consent audit would and prints what it left behind. */
public final class ExtractorExample {

    /** Constructor. */
    private ExtractorExample() {
    }

    /**
     * Runs the extractor once.
     *
     * @param args attributes, one argument each, as {@code id=value,value}
     */
    public static void main(final String[] args) {
        final ProfileRequestContext profileRequestContext = requestContext(args);
        final SingleAttributeValuesExtractor extractor = new SingleAttributeValuesExtractor();
        extractor.setAttributeName(System.getProperty("attributeName"));
        extractor.setAttributeValueSeparator(System.getProperty("attributeValueSeparator"));
        extractor.setAttributeNameValueSeparator(System.getProperty("attributeNameValueSeparator"));
        setIfGiven("asSingleValue", extractor::setAsSingleValue);
        setIfGiven("singleValueWithAttributeName", extractor::setSingleValueWithAttributeName);
        setIfGiven("useOnlyFirstValue", extractor::setUseOnlyFirstValue);
        setIfGiven("releaseAttribute", extractor::setReleaseAttribute);

        System.out.println("Result: " + extractor.apply(profileRequestContext));
        final AttributeReleaseContext attrRelCtx = profileRequestContext.getSubcontext(AttributeReleaseContext.class);
        System.out.println("AttributeContext: " + profileRequestContext.getSubcontext(RelyingPartyContext.class)
                .getSubcontext(AttributeContext.class).getIdPAttributes().keySet());
        System.out.println("Consentable: " + attrRelCtx.getConsentableAttributes().keySet());
        final FudisHiddenAttributeContext hidden = attrRelCtx.getSubcontext(FudisHiddenAttributeContext.class);
        System.out.println("Hidden: " + (hidden == null ? "none" : hidden));
    }

    /**
     * Builds the context tree the IdP builds for a request, each attribute in the AttributeContext and consentable.
     *
     * @param attributes one attribute each, as {@code id=value,value}
     * @return the profile request context
     */
    @Nonnull static ProfileRequestContext requestContext(@Nonnull final String... attributes) {
        final ProfileRequestContext profileRequestContext = new ProfileRequestContext();
        final AttributeReleaseContext attrRelCtx = profileRequestContext.getSubcontext(
                AttributeReleaseContext.class, true);
        final List<IdPAttribute> idpAttributes = new ArrayList<>();
        for (final String attribute : attributes) {
            final String[] idAndValues = attribute.split("=", 2);
            final IdPAttribute idpAttribute = new IdPAttribute(idAndValues[0]);
            final List<IdPAttributeValue> values = new ArrayList<>();
            if (idAndValues.length > 1 && !idAndValues[1].isEmpty()) {
                for (final String value : idAndValues[1].split(",")) {
                    values.add(new IdPAttributeValue(value));
                }
            }
            idpAttribute.setValues(values);
            idpAttributes.add(idpAttribute);
            attrRelCtx.getConsentableAttributes().put(idpAttribute.getId(), idpAttribute);
        }
        profileRequestContext.getSubcontext(RelyingPartyContext.class, true)
                .getSubcontext(AttributeContext.class, true).setIdPAttributes(idpAttributes);
        return profileRequestContext;
    }

    /**
     * Calls a Boolean setter when its system property is given, as a bean definition sets only what it names.
     *
     * @param property property name
     * @param setter the extractor's setter
     */
    private static void setIfGiven(@Nonnull final String property, @Nonnull final Consumer<Boolean> setter) {
        final String value = System.getProperty(property);
        if (value != null) {
            setter.accept(Boolean.valueOf(value));
        }
    }
}
