/*
 * Creates objects through their no-arg constructors, invokes public methods by name with argument
 * types matched by accepts, and flattens maps, name/value lists or plain objects into AjaxParams.
 * Every failure is printed and turned into null or a skipped entry rather than thrown.
 */
package cn.selrilor.common.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

import cn.selrilor.annotate.Property;
import cn.selrilor.common.net.core.AjaxParams;

/**
 * Reflection helpers: creating pages and models by name or class, calling a method by name, and
 * turning a form object into request parameters.
 */
public class ReflexHelper {

	private ReflexHelper() {
	}

	/**
	 * Creates an object of the named class with its no-arg constructor; null on failure.
	 */
	public static Object createInstance(String className) {
		try {
			// Loads the class with ReflexHelper's class loader; a missing class and a failing
			// constructor both end as null.
			return createInstance(Class.forName(className));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates an object of c with its no-arg constructor; null on failure.
	 */
	public static <T> T createInstance(Class<T> c) {
		try {
			// A private or throwing constructor also gives null, so callers must check the result.
			return c.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Calls the public method of target with the given name whose parameters accept args, and
	 * returns its result; null when there is no such method or the call fails.
	 */
	public static Object execute(Object target, String method, Object[] args) {
		if (args == null) {
			args = new Object[0];
		}
		// getMethods includes inherited public methods, in no fixed order. The first match is
		// called, so when two overloads both accept args, which one runs is not determined.
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(method) && accepts(m.getParameterTypes(), args)) {
				try {
					// A void method, or one that returns null, also gives null, so null alone does
					// not show a failure.
					return m.invoke(target, args);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		L.w("no method " + method + " in " + target.getClass().getName());
		return null;
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Object arg = args[i];
			if (arg == null) {
				// null fits any reference parameter but never a primitive.
				if (types[i].isPrimitive()) {
					return false;
				}
			} else if (types[i].isPrimitive()) {
				// A one-element primitive array hands back its default value boxed, which gives the
				// wrapper class to compare with.
				if (Array.get(Array.newInstance(types[i], 1), 0).getClass() != arg.getClass()) {
					// An int parameter therefore accepts an Integer but not a Long or Short; no
					// widening is done.
					return false;
				}
			} else if (!types[i].isInstance(arg)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Request parameters from t: null gives empty params, AjaxParams is returned as is, a Map gives
	 * its entries, a List gives its NameValuePairs, and any other object gives its non-static
	 * fields (up to Object), named by their @Property value when set. Null values are left out.
	 */
	public static AjaxParams getFiledsInfo(Object t) {
		if (t instanceof AjaxParams) {
			return (AjaxParams) t;
		}
		AjaxParams params = new AjaxParams();
		if (t == null) {
			return params;
		}
		if (t instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) t).entrySet()) {
				if (e.getValue() != null) {
					// String.valueOf turns a null key into "null"; entries with null values are
					// skipped.
					params.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
				}
			}
		} else if (t instanceof List) {
			for (Object o : (List<?>) t) {
				if (o instanceof NameValuePair) {
					NameValuePair pair = (NameValuePair) o;
					if (pair.getValue() != null) {
						params.put(pair.getName(), pair.getValue());
					}
				}
			}
		} else {
			// Walks from the runtime class up to, but not including, Object, so subclass fields
			// come before inherited ones.
			for (Class<?> c = t.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					// Synthetic fields, such as an inner class's reference to its outer object,
					// are not form data.
					if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
						continue;
					}
					Object value;
					try {
						f.setAccessible(true);
						value = f.get(t);
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					if (value == null) {
						continue;
					}
					String name = f.getName();
					Property property = f.getAnnotation(Property.class);
					if (property != null && property.value().length() > 0) {
						name = property.value();
					}
					// e.g. a field userName = "bob" with @Property("user_name") gives
					// user_name=bob. Primitive fields are never null, so an int 0 is sent as "0".
					params.put(name, String.valueOf(value));
				}
			}
		}
		return params;
	}
}
