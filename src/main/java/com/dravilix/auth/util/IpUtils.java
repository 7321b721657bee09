package com.dravilix.auth.util;

public class IpUtils {
	/**
	 * @return the IPv4 address that the url's host names, or null when the host is not an address
	 */
	public static String getIpFromUrl(String url) {
		if (url == null) {
			return null;
		}
		String host = url;
		int start = host.indexOf("://");
		if (start >= 0) {
			host = host.substring(start + 3);
		}
		for (char end : new char[] { '/', '?', '#' }) {
			int pos = host.indexOf(end);
			if (pos >= 0) {
				host = host.substring(0, pos);
			}
		}
		host = host.substring(host.lastIndexOf('@') + 1);
		int port = host.indexOf(':');
		if (port >= 0) {
			host = host.substring(0, port);
		}
		try {
			ipToLong(host);
			return host;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return the unsigned value of a dotted IPv4 address
	 * @throws NumberFormatException when the address is malformed
	 */
	public static long ipToLong(String ip) {
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4) {
			throw new NumberFormatException("not an IPv4 address: " + ip);
		}
		long value = 0;
		for (String part : parts) {
			if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)) {
				throw new NumberFormatException("not an IPv4 address: " + ip);
			}
			int n = Integer.parseInt(part);
			if (n > 255) {
				throw new NumberFormatException("not an IPv4 address: " + ip);
			}
			value = (value << 8) | n;
		}
		return value;
	}
}
