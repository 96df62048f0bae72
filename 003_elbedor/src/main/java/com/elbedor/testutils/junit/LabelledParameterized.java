package com.elbedor.testutils.junit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.runner.Runner;
import org.junit.runners.Parameterized.Parameters;
import org.junit.runners.Suite;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.TestClass;
import org.junit.runners.parameterized.BlockJUnit4ClassRunnerWithParameters;
import org.junit.runners.parameterized.TestWithParameters;

/**
 * Runner for parameterized tests (parameters from the public static method annotated with {@link Parameters}) whose
 * runs are labelled with their parameters: the first parameter when it is a string, else all parameters
 */
public class LabelledParameterized extends Suite {

	/**
	 * Create the runner
	 * @param klass test class
	 * @throws Throwable if the parameters cannot be made
	 */
	public LabelledParameterized(Class<?> klass) throws Throwable {
		super(klass, createRunners(new TestClass(klass)));
	}

	/**
	 * Create a runner per parameter set
	 * @param testClass test class
	 * @return runners
	 * @throws Throwable
	 */
	private static List<Runner> createRunners(TestClass testClass) throws Throwable {
		List<FrameworkMethod> methods = testClass.getAnnotatedMethods(Parameters.class);
		if (methods.isEmpty()) {
			throw new InitializationError("No public static method annotated with @Parameters in " + testClass.getName());
		}
		Object all = methods.get(0).invokeExplosively(null);
		Iterable<?> sets = all instanceof Object[] ? Arrays.asList((Object[]) all) : (Iterable<?>) all;
		List<Runner> runners = new ArrayList<>();
		for (Object set : sets) {
			Object[] parameters = set instanceof Object[] ? (Object[]) set : new Object[] { set };
			String label = parameters.length > 0 && parameters[0] instanceof String ? (String) parameters[0] : Arrays.toString(parameters);
			runners.add(new BlockJUnit4ClassRunnerWithParameters(new TestWithParameters("[" + label + "]", testClass, Arrays.asList(parameters))));
		}
		return runners;
	}
}
