package com.dravilix.auth.internal;

import android.util.Log;

import com.dravilix.auth.util.IpUtils;

import java.util.ArrayList;
import java.util.List;

public class AuthRuleBuilder {
	// list of rules
	private List<String> urlPatterns = new ArrayList<String>();
	private List<String> ipEntries = new ArrayList<String>();
	private List<String> packageNames = new ArrayList<String>();
	private List<Integer> configBits = new ArrayList<Integer>();
	// reduced IP rules
	private List<Long> rangeStarts = new ArrayList<Long>();
	private List<Long> rangeEnds = new ArrayList<Long>();
	// final rules
	private boolean allowAll;
	private AuthRules authConfig = new AuthRules();

	protected void addUrlPattern(String pattern) {
		urlPatterns.add(pattern);
	}

	protected void addIp(String ipEntry) {
		ipEntries.add(ipEntry);
	}

	protected void addPackageName(String packageName) {
		packageNames.add(packageName);
	}

	protected void addConfigBit(int configBit) {
		configBits.add(configBit);
	}

	protected void clearIps() {
		ipEntries.clear();
	}

	protected void clearUrlPatterns() {
		urlPatterns.clear();
	}

	protected void clearPackageNames() {
		packageNames.clear();
	}

	protected void clearConfigBits() {
		configBits.clear();
	}

	protected void setAllowAll(boolean allowAll) {
		this.allowAll = allowAll;
	}

	protected void commit() {
		authConfig.setPackageNames(packageNames);
		authConfig.setConfigBits(configBits);
		authConfig.setUrlPatterns(urlPatterns);
		authConfig.setRangeStarts(rangeStarts);
		authConfig.setRangeEnds(rangeEnds);
		authConfig.setAllowAll(allowAll);

		AuthChecker.getInstance().updateRules(authConfig);
	}

	/**
	 * Convert the ip entries to ranges, <br>
	 * an entry is "*", a plain ip or a.b.c.d/mask<br>
	 * Used to check if a given IP belongs to the list
	 */
	protected void analyseIps() {
		// reset the array
		rangeStarts.clear();
		rangeEnds.clear();
		Log.d("YfAuthAnalyser", "analyse list：" + ipEntries.size());
		for (int i = 0; i < ipEntries.size(); i++) {
			String ipEntry = ipEntries.get(i);

			if ("*".equals(ipEntry)) {
				rangeStarts.add(0l);
				rangeEnds.add(0xFFFFFFFFl);
				break;
			}

			int mask = 0xFFFFFFFF;
			// if mask exists, get real ip and mask int
			int maskPos = ipEntry.indexOf('/');
			if (maskPos > 0) {

				try {
					int maskString = Integer.parseInt(ipEntry.substring(maskPos + 1));
					Log.d("YfAuthAnalyser", "mask code：" + maskString);
					if (maskString >= 0 && maskString <= 32) {
						for (int n = maskString; n < 32; n++) {
							mask = (mask ^ (0x80000000 >>> n));
						}
					}
					ipEntry = ipEntry.substring(0, maskPos);
					Log.d("YfAuthAnalyser", "ip:" + ipEntry);
				} catch (NumberFormatException e) {
				}
			}

			// add ip
			long ip = -1;
			try {
				ip = IpUtils.ipToLong(ipEntry);
			} catch (NumberFormatException e) {
			}

			rangeStarts.add(ip);
			rangeEnds.add(ip + (-1 - mask));
		}
	}

	/**
	 * check rules are not empty
	 * 
	 * @return true if any url, package or ip rule is set
	 */
	protected boolean hasRules() {
		boolean hasRule;
		if (urlPatterns != null && urlPatterns.size() != 0 || packageNames != null && packageNames.size() != 0) {
			hasRule = true;
		} else {
			hasRule = false;
			for (int i = 0; i < rangeStarts.size(); i++) {
				if (rangeStarts.get(i) != -1) {
					hasRule = true;
				}
			}
		}

		return hasRule;
	}
}
