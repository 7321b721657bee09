/*
 * Holds one set of authorization rules: inclusive numeric IP range bounds, URL substrings, package
 * names, 32-bit config words and an allow-all switch. The setters keep the given list references,
 * so the object shares those lists with the caller; copy builds a new instance with fresh lists of
 * the same elements.
 */
package com.dravilix.auth.internal;

import java.util.ArrayList;
import java.util.List;

public class AuthRules {
	/**
	 * rangeStarts.get(i) and rangeEnds.get(i) form one range, so both lists must stay the same
	 * length.
	 */
	private List<Long> rangeStarts = new ArrayList<Long>();
	private List<Long> rangeEnds = new ArrayList<Long>();

	/**
	 * Defaults to false, so a fresh instance with its empty lists refuses every package, URL and
	 * config check.
	 */
	private boolean allowAll = false;

	private List<String> urlPatterns = new ArrayList<String>();
	private List<String> packageNames = new ArrayList<String>();
	private List<Integer> configBits = new ArrayList<Integer>();

	/**
	 * Returns copy() instead of calling Object.clone, so the class needs no Cloneable.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}

	public List<String> getPackageNames() {
		return packageNames;
	}

	public void setPackageNames(List<String> packageNames) {
		this.packageNames = packageNames;
	}

	public List<Integer> getConfigBits() {
		return configBits;
	}

	public void setConfigBits(List<Integer> configBits) {
		this.configBits = configBits;
	}

	public List<Long> getRangeStarts() {
		return rangeStarts;
	}

	public void setRangeStarts(List<Long> rangeStarts) {
		this.rangeStarts = rangeStarts;
	}

	public List<Long> getRangeEnds() {
		return rangeEnds;
	}

	public void setRangeEnds(List<Long> rangeEnds) {
		this.rangeEnds = rangeEnds;
	}

	public boolean getAllowAll() {
		return allowAll;
	}

	public void setAllowAll(boolean allowAll) {
		this.allowAll = allowAll;
	}

	public List<String> getUrlPatterns() {
		return urlPatterns;
	}

	public void setUrlPatterns(List<String> urlPatterns) {
		this.urlPatterns = urlPatterns;
	}

	/**
	 * Each list is copied into a new ArrayList, so later changes to the source lists do not reach
	 * the copy; the elements are Strings and boxed numbers, which cannot be changed.
	 */
	public AuthRules copy() {
		AuthRules rules = new AuthRules();
		rules.setAllowAll(allowAll);
		rules.setRangeStarts(new ArrayList<Long>(rangeStarts));
		rules.setRangeEnds(new ArrayList<Long>(rangeEnds));
		rules.setUrlPatterns(new ArrayList<String>(urlPatterns));
		rules.setPackageNames(new ArrayList<String>(packageNames));
		rules.setConfigBits(new ArrayList<Integer>(configBits));
		return rules;
	}
}
