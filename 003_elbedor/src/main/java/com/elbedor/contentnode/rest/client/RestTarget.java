package com.elbedor.contentnode.rest.client;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

/**
 * Target of the REST API: a JAX-RS web target that also offers the short request methods
 * (get, post with an entity in JSON, delete) answering the response model
 */
public class RestTarget implements WebTarget {
	/**
	 * Wrapped target
	 */
	protected WebTarget target;

	/**
	 * Entity sent with post and put (null for an empty body)
	 */
	protected Object entity;

	/**
	 * Create an instance
	 * @param target wrapped target
	 */
	public RestTarget(WebTarget target) {
		this(target, null);
	}

	/**
	 * Create an instance with an entity
	 * @param target wrapped target
	 * @param entity entity
	 */
	protected RestTarget(WebTarget target, Object entity) {
		this.target = target;
		this.entity = entity;
	}

	/**
	 * Get a target that sends the entity (as JSON) with post and put
	 * @param entity entity
	 * @return target with the entity
	 */
	public RestTarget entity(Object entity) {
		return new RestTarget(target, entity);
	}

	/**
	 * GET the target
	 * @param responseClass class of the response
	 * @return response
	 */
	public <T> T get(Class<T> responseClass) {
		return target.request(MediaType.APPLICATION_JSON_TYPE).get(responseClass);
	}

	/**
	 * POST the entity to the target
	 * @param responseClass class of the response
	 * @return response
	 */
	public <T> T post(Class<T> responseClass) {
		return target.request(MediaType.APPLICATION_JSON_TYPE).post(Entity.json(entity != null ? entity : ""), responseClass);
	}

	/**
	 * PUT the entity to the target
	 * @param responseClass class of the response
	 * @return response
	 */
	public <T> T put(Class<T> responseClass) {
		return target.request(MediaType.APPLICATION_JSON_TYPE).put(Entity.json(entity != null ? entity : ""), responseClass);
	}

	/**
	 * DELETE the target
	 * @param responseClass class of the response
	 * @return response
	 */
	public <T> T delete(Class<T> responseClass) {
		return target.request(MediaType.APPLICATION_JSON_TYPE).delete(responseClass);
	}

	@Override
	public Configuration getConfiguration() {
		return target.getConfiguration();
	}

	@Override
	public RestTarget property(String name, Object value) {
		return new RestTarget(target.property(name, value), entity);
	}

	@Override
	public RestTarget register(Class<?> componentClass) {
		return new RestTarget(target.register(componentClass), entity);
	}

	@Override
	public RestTarget register(Class<?> componentClass, int priority) {
		return new RestTarget(target.register(componentClass, priority), entity);
	}

	@Override
	public RestTarget register(Class<?> componentClass, Class<?>... contracts) {
		return new RestTarget(target.register(componentClass, contracts), entity);
	}

	@Override
	public RestTarget register(Class<?> componentClass, Map<Class<?>, Integer> contracts) {
		return new RestTarget(target.register(componentClass, contracts), entity);
	}

	@Override
	public RestTarget register(Object component) {
		return new RestTarget(target.register(component), entity);
	}

	@Override
	public RestTarget register(Object component, int priority) {
		return new RestTarget(target.register(component, priority), entity);
	}

	@Override
	public RestTarget register(Object component, Class<?>... contracts) {
		return new RestTarget(target.register(component, contracts), entity);
	}

	@Override
	public RestTarget register(Object component, Map<Class<?>, Integer> contracts) {
		return new RestTarget(target.register(component, contracts), entity);
	}

	@Override
	public URI getUri() {
		return target.getUri();
	}

	@Override
	public UriBuilder getUriBuilder() {
		return target.getUriBuilder();
	}

	@Override
	public RestTarget path(String path) {
		return new RestTarget(target.path(path), entity);
	}

	@Override
	public RestTarget resolveTemplate(String name, Object value) {
		return new RestTarget(target.resolveTemplate(name, value), entity);
	}

	@Override
	public RestTarget resolveTemplate(String name, Object value, boolean encodeSlashInPath) {
		return new RestTarget(target.resolveTemplate(name, value, encodeSlashInPath), entity);
	}

	@Override
	public RestTarget resolveTemplateFromEncoded(String name, Object value) {
		return new RestTarget(target.resolveTemplateFromEncoded(name, value), entity);
	}

	@Override
	public RestTarget resolveTemplates(Map<String, Object> templateValues) {
		return new RestTarget(target.resolveTemplates(templateValues), entity);
	}

	@Override
	public RestTarget resolveTemplates(Map<String, Object> templateValues, boolean encodeSlashInPath) {
		return new RestTarget(target.resolveTemplates(templateValues, encodeSlashInPath), entity);
	}

	@Override
	public RestTarget resolveTemplatesFromEncoded(Map<String, Object> templateValues) {
		return new RestTarget(target.resolveTemplatesFromEncoded(templateValues), entity);
	}

	@Override
	public RestTarget matrixParam(String name, Object... values) {
		return new RestTarget(target.matrixParam(name, values), entity);
	}

	@Override
	public RestTarget queryParam(String name, Object... values) {
		return new RestTarget(target.queryParam(name, values), entity);
	}

	@Override
	public Invocation.Builder request() {
		return target.request();
	}

	@Override
	public Invocation.Builder request(String... acceptedResponseTypes) {
		return target.request(acceptedResponseTypes);
	}

	@Override
	public Invocation.Builder request(MediaType... acceptedResponseTypes) {
		return target.request(acceptedResponseTypes);
	}
}
