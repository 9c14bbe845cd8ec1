/*
 * Tests SingleAttributeValuesExtractor on context trees built by ExtractorExample.requestContext.
 * The tests check the values it returns and the joined single-value form. They also check how it
 * moves an attribute out of the AttributeContext and the consentable map into a
 * FudisHiddenAttributeContext. Each test sets the extractor, applies it, then reads the tree back
 * through the three helpers. A final test gives the extractor other lookup strategies, so it reads
 * and writes through another tree.
 */
package de.daldatro.fudis.consent.audit.impl;

import static de.daldatro.fudis.consent.audit.impl.ExtractorExample.requestContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.shibboleth.idp.attribute.context.AttributeContext;
import net.shibboleth.idp.consent.context.AttributeReleaseContext;
import net.shibboleth.idp.profile.context.RelyingPartyContext;
import net.shibboleth.utilities.java.support.logic.ConstraintViolationException;

import org.junit.jupiter.api.Test;
import org.opensaml.profile.context.ProfileRequestContext;

/** Tests for {@link SingleAttributeValuesExtractor}, on the context tree the IdP builds for a request. */
class SingleAttributeValuesExtractorTest {

    /**
     * Rebuilt for every test, since JUnit Jupiter makes a new instance per test method by default,
     * so changes one test makes to the contexts do not leak into another; mail has two values, uid
     * one.
     */
    private final ProfileRequestContext prc = requestContext("mail=a@x.org,b@x.org", "uid=jdoe");

    private final SingleAttributeValuesExtractor extractor = new SingleAttributeValuesExtractor();

    /**
     * Follows the path requestContext builds: the AttributeContext sits under the
     * RelyingPartyContext, not directly under the profile request context.
     */
    private static AttributeContext attributes(final ProfileRequestContext prc) {
        return prc.getSubcontext(RelyingPartyContext.class).getSubcontext(AttributeContext.class);
    }

    private static AttributeReleaseContext release(final ProfileRequestContext prc) {
        return prc.getSubcontext(AttributeReleaseContext.class);
    }

    /**
     * Null when the extractor has created no hidden context, which several tests assert.
     */
    private static FudisHiddenAttributeContext hidden(final ProfileRequestContext prc) {
        return release(prc).getSubcontext(FudisHiddenAttributeContext.class);
    }

    @Test
    void extractsValuesAsListInOrder() {
        extractor.setAttributeName("mail");
        final Collection<String> values = extractor.apply(prc);
        assertEquals(List.of("a@x.org", "b@x.org"), List.copyOf(values));
        // The returned collection is read-only, so callers cannot add to it.
        assertThrows(UnsupportedOperationException.class, () -> values.add("c"));
    }

    @Test
    void extractsNothingWithoutNameAttributeOrAttributeContext() {
        // Release is off, yet with no attribute name set nothing is removed from the
        // AttributeContext and no hidden context appears.
        extractor.setReleaseAttribute(false);
        assertEquals(List.of(), List.copyOf(extractor.apply(prc)));
        assertEquals(Set.of("mail", "uid"), attributes(prc).getIdPAttributes().keySet());
        assertNull(hidden(prc));
        extractor.setAttributeName("sn");
        assertEquals(List.of(), List.copyOf(extractor.apply(prc)));
        extractor.setAttributeName("mail");
        // A bare context with no subcontexts yields an empty result rather than an exception.
        assertEquals(List.of(), List.copyOf(extractor.apply(new ProfileRequestContext())));
    }

    @Test
    void joinsValuesInSingleValueMode() {
        extractor.setAttributeName("mail");
        extractor.setAsSingleValue(true);
        // Shows the default separators: ";" between values and, once the name is included, ":"
        // after it.
        assertEquals(List.of("a@x.org;b@x.org"), List.copyOf(extractor.apply(prc)));
        extractor.setSingleValueWithAttributeName(true);
        assertEquals(List.of("mail:a@x.org;b@x.org"), List.copyOf(extractor.apply(prc)));
        extractor.setUseOnlyFirstValue(true);
        assertEquals(List.of("mail:a@x.org"), List.copyOf(extractor.apply(prc)));
        // requestContext("mail") gives an attribute with no values, so only the name and its
        // separator remain.
        assertEquals(List.of("mail:"), List.copyOf(extractor.apply(requestContext("mail"))));
    }

    @Test
    void hidesAttributeFromRelease() {
        final Object mail = attributes(prc).getIdPAttributes().get("mail");
        extractor.setAttributeName("mail");
        extractor.setReleaseAttribute(false);
        assertEquals(List.of("a@x.org", "b@x.org"), List.copyOf(extractor.apply(prc)));
        assertEquals(Set.of("uid"), attributes(prc).getIdPAttributes().keySet());
        assertEquals(Set.of("uid"), release(prc).getConsentableAttributes().keySet());
        // The hidden context keeps the very object taken out of the AttributeContext, under its
        // id.
        assertEquals(Map.of("mail", mail), hidden(prc).getHiddenAttributes());
    }

    @Test
    void keepsReleasedAttributeAndHidesOnlyConsentableOnes() {
        extractor.setAttributeName("mail");
        extractor.apply(prc);
        assertEquals(Set.of("mail", "uid"), attributes(prc).getIdPAttributes().keySet());
        assertEquals(Set.of("mail", "uid"), release(prc).getConsentableAttributes().keySet());
        // With release left on, the attribute stays in both maps yet is still recorded as hidden.
        assertEquals(Set.of("mail"), hidden(prc).getHiddenAttributes().keySet());

        final ProfileRequestContext notConsentable = requestContext("mail=a@x.org");
        // With an empty consentable map no hidden context is created, but with release off the
        // attribute is still taken out of the AttributeContext.
        release(notConsentable).getConsentableAttributes().clear();
        extractor.setReleaseAttribute(false);
        extractor.apply(notConsentable);
        assertNull(hidden(notConsentable));
        assertEquals(Set.of(), attributes(notConsentable).getIdPAttributes().keySet());
    }

    @Test
    void configurationTrimsAndRefusesInvalidValues() {
        extractor.setAttributeName(" mail ");
        extractor.setAttributeValueSeparator(" | ");
        extractor.setAttributeNameValueSeparator(" = ");
        extractor.setAttributeName(null);
        extractor.setAttributeValueSeparator(null);
        extractor.setAttributeNameValueSeparator(null);
        extractor.setAsSingleValue(true);
        extractor.setSingleValueWithAttributeName(true);
        assertEquals(List.of("mail=a@x.org|b@x.org"), List.copyOf(extractor.apply(prc)));

        // Blank or empty strings are refused rather than trimmed to nothing.
        assertThrows(ConstraintViolationException.class, () -> extractor.setAttributeName(" "));
        assertThrows(ConstraintViolationException.class, () -> extractor.setAttributeValueSeparator(" "));
        assertThrows(ConstraintViolationException.class, () -> extractor.setAttributeNameValueSeparator(""));
        assertThrows(ConstraintViolationException.class, () -> extractor.setReleaseAttribute(null));
        assertThrows(ConstraintViolationException.class, () -> extractor.setAsSingleValue(null));
        assertThrows(ConstraintViolationException.class, () -> extractor.setSingleValueWithAttributeName(null));
        assertThrows(ConstraintViolationException.class, () -> extractor.setUseOnlyFirstValue(null));
        assertThrows(ConstraintViolationException.class, () -> extractor.setAttributeContextLookupStrategy(null));
        assertThrows(ConstraintViolationException.class,
                () -> extractor.setAttributeReleaseContextLookupStrategy(null));
    }

    @Test
    void usesTheLookupStrategiesThatAreSet() {
        final ProfileRequestContext other = requestContext("mail=c@x.org");
        extractor.setAttributeName("mail");
        // Both strategies point at the other tree, so values are read there and the hidden context
        // is created there, leaving prc without one.
        extractor.setAttributeContextLookupStrategy(p -> attributes(other));
        extractor.setAttributeReleaseContextLookupStrategy(p -> release(other));
        assertEquals(List.of("c@x.org"), List.copyOf(extractor.apply(prc)));
        assertNull(hidden(prc));
        assertEquals(Set.of("mail"), hidden(other).getHiddenAttributes().keySet());
    }
}
