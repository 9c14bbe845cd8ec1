/* Stand-in for the Identity Provider's relying party context, which the IdP provides at run time; not part of the plug-in jar. */
package net.shibboleth.idp.profile.context;

import org.opensaml.messaging.context.BaseContext;

/** The relying party of a request; the attributes for it sit in a child context. */
public class RelyingPartyContext extends BaseContext {
}
