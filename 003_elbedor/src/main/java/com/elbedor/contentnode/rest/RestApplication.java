/*
 * Sets up the REST application when the servlet container or Jersey instantiates it: the
 * constructor first calls the content server's object factory for the default configuration key,
 * then registers JSON support, request filters, exception mappers and resource classes on this
 * ResourceConfig. Everything happens once in the constructor, and no state is kept beyond what the
 * ResourceConfig itself holds.
 */
package com.elbedor.contentnode.rest;

import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.rest.exceptions.GeneralExceptionMapper;
import com.elbedor.contentnode.rest.exceptions.InsufficientPrivilegesMapper;
import com.elbedor.contentnode.rest.exceptions.RestMappedExceptionMapper;
import com.elbedor.contentnode.rest.filters.AuthenticationRequestFilter;
import com.elbedor.contentnode.rest.filters.AuthorizationRequestFilter;
import com.elbedor.contentnode.rest.filters.FeatureRequestFilter;
import com.elbedor.contentnode.rest.resource.impl.ActivitiResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.AdminResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.AuthenticationResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.ContentRepositoryResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.ContentStagingResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.FileResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.FolderResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.FormResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.GroupResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.ImageResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.LinkCheckerResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.MessagingResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.NodeResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.PermResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.TemplateResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.devtools.PackageResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.UserResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.UsersnapResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.internal.linkchecker.InternalLinkCheckerResource;
import com.elbedor.contentnode.rest.resource.impl.scheduler.SchedulerResourceImpl;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * JAX-RS application of the content server's REST API: registers the resources, the filters
 * (authentication, authorization, required features), the exception mappers and JSON by Jackson.
 */
public class RestApplication extends ResourceConfig {

	/**
	 * Create the application
	 */
	public RestApplication() {
		// make sure that the object factories of the content server are registered
		ContentNodeFactory.getInstance(NodeConfigRuntimeConfiguration.getDefault().getConfigKey());

		// Without this feature the resources could neither read JSON request bodies into the REST
		// models nor write the response models as JSON.
		register(JacksonFeature.class);

		// Filters are registered as classes, so Jersey creates and manages their instances. The
		// order in which they run is not set by the order of these lines.
		register(AuthenticationRequestFilter.class);
		register(AuthorizationRequestFilter.class);
		register(FeatureRequestFilter.class);

		// JAX-RS chooses among mappers by the exception type nearest to the thrown exception, not
		// by registration order, so reordering these three lines changes nothing.
		register(RestMappedExceptionMapper.class);
		register(InsufficientPrivilegesMapper.class);
		register(GeneralExceptionMapper.class);

		// Only resource classes registered below are served by this application; no package
		// scanning is configured, so a new resource class must be added to this list.
		register(ActivitiResourceImpl.class);
		register(LinkCheckerResourceImpl.class);
		register(UsersnapResourceImpl.class);
		register(InternalLinkCheckerResource.class);
		register(AuthenticationResourceImpl.class);
		register(UserResourceImpl.class);
		register(GroupResourceImpl.class);
		register(PermResourceImpl.class);
		register(MessagingResourceImpl.class);
		register(PageResourceImpl.class);
		register(FolderResourceImpl.class);
		register(FileResourceImpl.class);
		register(ImageResourceImpl.class);
		register(NodeResourceImpl.class);
		register(TemplateResourceImpl.class);
		register(FormResourceImpl.class);
		register(SchedulerResourceImpl.class);
		register(ContentStagingResourceImpl.class);
		register(PackageResourceImpl.class);
		register(AdminResourceImpl.class);
		register(ContentRepositoryResourceImpl.class);
	}
}
