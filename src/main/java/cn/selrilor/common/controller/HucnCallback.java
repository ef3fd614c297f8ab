/*
 * A single-method callback whose generic parameter accepts a value of any type.
 */
package cn.selrilor.common.controller;

public interface HucnCallback {

	public <T> void doSomeThing(T t);
}
