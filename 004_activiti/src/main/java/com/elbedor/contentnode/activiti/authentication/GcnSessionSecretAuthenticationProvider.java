/*
 * Authenticates a Spring Security request by passing its sid and secret to the CMS REST client,
 * which returns the CMS user or fails. The user's numeric id, as a string, then keys an Activiti
 * group query, and each group id becomes one authority. Before the token is returned, the same id
 * is set as the Activiti identity service's authenticated user, so the principal and the engine's
 * current user match.
 */
package com.elbedor.contentnode.activiti.authentication;

import com.elbedor.contentnode.activiti.session.RestClientManager;
import com.elbedor.contentnode.rest.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.activiti.engine.IdentityService;
import org.activiti.engine.identity.Group;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Authenticates a Elbedor CMS sid and session secret through the CMS REST client, then maps the
 * user's Activiti groups to Spring authorities.
 */
public class GcnSessionSecretAuthenticationProvider implements AuthenticationProvider {

    @Autowired
    private IdentityService identityService;

    @Autowired
    protected RestClientManager restClientManager;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        GcnSessionSecretCredentials credentials;
        // Credentials that are already wrapped are reused; otherwise they are built from the
        // token's name and its credentials cast to String.
        if (authentication.getCredentials() instanceof GcnSessionSecretCredentials) {
            credentials = (GcnSessionSecretCredentials) authentication.getCredentials();
        } else {
            credentials = new GcnSessionSecretCredentials(authentication.getName(), (String) authentication.getCredentials());
        }

        User user;
        // Any exception from the REST client and a null user both end as the same
        // BadCredentialsException, so callers cannot tell the two cases apart.
        try {
            user = restClientManager.authenticate(credentials);
        } catch (Exception e) {
            throw new BadCredentialsException("Authentication failed for Elbedor CMS sid and session secret");
        }
        if (user == null) {
            throw new BadCredentialsException("Authentication failed for Elbedor CMS sid and session secret");
        }

        // A user id of 42 becomes "42", which is used as the group member key, the engine user and
        // the principal.
        String userId = Integer.toString(user.getId().intValue());

        // get the groups of the user from activiti
        List<Group> groups = identityService.createGroupQuery().groupMember(userId).list();

        Collection<GrantedAuthority> grantedAuthorities = new ArrayList<>();

        for (Group group : groups) {
            grantedAuthorities.add(new SimpleGrantedAuthority(group.getId()));
        }

        identityService.setAuthenticatedUserId(userId);
        return new UsernamePasswordAuthenticationToken(userId, credentials, grantedAuthorities);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Only the exact token class matches, because equals rejects subclasses.
        return authentication.equals(UsernamePasswordAuthenticationToken.class);
    }
}
