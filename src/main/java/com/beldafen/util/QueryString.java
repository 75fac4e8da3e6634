/*
 * Converts between URL query strings and nested maps and lists that use bracket keys such as
 * "a[b][]". Parsing splits the query on "&" and turns each token into a one-key nested structure
 * with parseToken. It then folds those structures together with mergeParams and mergeObjects.
 * Serializing flattens nested maps and lists into entry maps with bracketed keys, sorts them by
 * key, and URL-encodes each pair in UTF-8.
 */
package com.beldafen.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class QueryString {

	public static Map<String, Object> params(final String url) {
		// Only the text between the first and second "?" is parsed: "a?x=1?y=2" parses "x=1". A
		// URL with no "?" returns null rather than an empty map.
		String[] arr = url.split("\\?");
		if (null != arr&&arr.length >= 2) {
			return parse(arr[1]);
		}
		return null;
	}

	public static String createQueryString(final Map params) {
		if (params == null)
			return "";
		List<Map> list = new ArrayList<Map>();
		flattenParams(params, list);
		// Collections.sort is stable, so entries that share a key, such as repeated "a[]" items,
		// keep the order in which they were flattened.
		Collections.sort(list, new Comparator<Map>() {
			@Override
			public int compare(final Map entry1, final Map entry2) {
				String key1 = (String) entry1.get("key");
				String key2 = (String) entry2.get("key");
				return key1 != null && key2 != null ? key1.compareTo(key2) : 0;
			}
		});
		return serializeQsItems(list);
	}

	private static Map<String, Object> parse(final String str) {
		String[] arr = StringUtils.split(str, "&");
		List qsParams = new ArrayList();
		if (arr == null) {
			arr = new String[0];
		}
		for (int i = 0; i < arr.length; i++) {
			qsParams.add(parseToken(arr[i], null));
		}
		Map params = new HashMap();
		for (int i = 0; i < qsParams.size(); i++) {
			// Every token parses to a Map and the accumulator starts as a Map, so each step takes
			// the map-merge branch and grows the same map.
			params = (Map) mergeParams(params, qsParams.get(i));
		}
		return params;
	}

	private static String serializeQsItems(final List<Map> list) {
		List<String> arr = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			Map entry = list.get(i);
			arr.add(encodeSimpleParam((String) entry.get("key"), entry.get("value")));
		}
		return StringUtils.join(arr, "&");
	}

	private static String encodeSimpleParam(final String key, final Object value) {
		String res = "";
		try {
			// A null value encodes as an empty string, so key "a" with value null gives "a=". If
			// encoding throws, the pair becomes "".
			res = URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8");
		} catch (Exception e) {
			System.out.println("" + e.getMessage());
			e.printStackTrace();
		}
		return res;
	}

	private static void flattenParams(final Map params, final List<Map> list) {
		for (final Object key : params.keySet()) {
			Object value = params.get(key);
			// Scalars become {"key","value"} entries. Lists and maps recurse, with the current key
			// as their prefix.
			if (!(value instanceof Map)) {
				if (!(value instanceof List)) {
					Map entry = new HashMap();
					entry.put("key", key);
					entry.put("value", value);
					list.add(entry);
				} else {
					flattenArrayParam((List) value, key, list);
				}
			} else {
				flattenDictionaryParam((Map) value, key, list);
			}
		}
	}

	private static void flattenArrayParam(final List params, final Object key, final List<Map> list) {
		for (Object value : params) {
			// Every list element shares the "[]" key: key "tags" with [x, y] gives "tags[]=x" and
			// "tags[]=y". A nested list gives "tags[][]".
			String k = key + "[]";
			if (!(value instanceof Map)) {
				if (!(value instanceof List)) {
					Map entry = new HashMap();
					entry.put("key", k);
					entry.put("value", value);
					list.add(entry);
				} else {
					flattenArrayParam((List) value, k, list);
				}
			} else {
				flattenDictionaryParam((Map) value, k, list);
			}
		}
	}

	private static void flattenDictionaryParam(final Map params, final Object key, final List<Map> list) {
		for (final Object subkey : params.keySet()) {
			// Map entries append their subkey: key "a" with {b: 1} gives "a[b]=1".
			String k = key + "[" + subkey + "]";
			Object value = params.get(subkey);
			if (!(value instanceof Map)) {
				if (!(value instanceof List)) {
					Map entry = new HashMap();
					entry.put("key", k);
					entry.put("value", value);
					list.add(entry);
				} else {
					flattenArrayParam((List) value, k, list);
				}
			} else {
				flattenDictionaryParam((Map) value, k, list);
			}
		}
	}

	// Turns "a[b][]=c" into nested maps/lists by peeling off the last bracket suffix on each call.
	private static Object parseToken(final String t, final Object v) {
		if (v == null) {
			// Splitting with a limit of 2 keeps later "=" characters in the value, so "a=b=c"
			// gives value "b=c". A token without "=" gets an empty value.
			String[] arr = StringUtils.splitPreserveAllTokens(t, "=", 2);
			String k = arr.length > 0 ? arr[0] : "";
			Object v1 = arr.length > 1 ? arr[1] : "";
			try {
				k = URLDecoder.decode(k, "UTF-8");
				v1 = URLDecoder.decode((String) v1, "UTF-8");
			} catch (Exception e) {
				System.out.println("" + e.getMessage());
				e.printStackTrace();
			}
			return parseToken(k, v1);
		} else {
			String key = StringUtils.strip(t);

			// The greedy (.*) makes the match take the last bracket group. "a[b][]" gives prefix
			// "a[b]" and an empty subkey.
			Pattern pattern = Pattern.compile("(.*)\\[([^\\]]*)\\]$");
			Matcher matcher = pattern.matcher(key);
			List matches = new ArrayList();
			if (matcher.find()) {
				matches.add(matcher.group(0));
				matches.add(matcher.group(1));
				matches.add(matcher.group(2));
			}
			// A key with no brackets ends the recursion. An empty key yields an empty map, so a
			// token like "=x" adds nothing.
			if (matches.size() < 1) {
				Map obj = new HashMap();
				if (key.length() > 0 && v != null) {
					obj.put(key, v);
				}
				return obj;
			}
			String k = null;
			Object k1 = null;
			if (matches.size() > 1) {
				k = (String) matches.get(1);
			}
			if (matches.size() > 2) {
				k1 = matches.get(2);
			}
			if (k == null) {
				k = "";
			}
			if (k1 == null) {
				k1 = "";
			}
			// Empty brackets wrap the value in a list, and named brackets wrap it in a map. For
			// "a[b][]=c" the value "c" becomes [c], then {b:[c]}, then {a:{b:[c]}}.
			if (((String) k1).length() < 1) {
				List is = new ArrayList();
				is.add(v);
				return parseToken(k, is);
			}
			Map obj = new HashMap();
			obj.put((String) k1, v);
			return parseToken(k, obj);
		}
	}

	// Combines two parsed values; unsupported combinations yield null.
	private static Object mergeParams(final Object params1, final Object params2) {
		if (params1 == null)
			return params2;
		Object newParams = null;
		// Maps merge key by key, and lists are concatenated into a new list. Two scalars pair into
		// a list, so "x=1&x=2" gives {x:[1,2]}.
		if (params1 instanceof Map && params2 instanceof Map) {
			newParams = mergeObjects((Map) params1, (Map) params2);
		} else if (params1 instanceof List && params2 instanceof List) {
			newParams = new ArrayList();
			((List) newParams).addAll((List) params1);
			((List) newParams).addAll((List) params2);
		} else if (params1 instanceof List && !(params2 instanceof List)) {
			newParams = new ArrayList();
			((List) newParams).addAll((List) params1);
			((List) newParams).add(params2);
		} else if (!(params1 instanceof Map) && params2 instanceof List) {
			newParams = new ArrayList();
			((List) newParams).add(params1);
			((List) newParams).addAll((List) params2);
		} else if (!(params1 instanceof Map) && !(params2 instanceof Map) && !(params2 instanceof List)) {
			newParams = new ArrayList();
			((List) newParams).add(params1);
			((List) newParams).add(params2);
		}
		return newParams;
	}

	private static Map mergeObjects(final Map params1, final Map params2) {
		// params1 is changed in place and returned. Each key present in both maps is merged
		// recursively through mergeParams.
		Map newParams = params1;
		Iterator iter = params2.entrySet().iterator();
		while (iter.hasNext()) {
			Entry entry = (Entry) iter.next();
			String k = (String) entry.getKey();
			Object v = mergeParams(newParams.get(k), entry.getValue());
			newParams.put(k, v);
		}
		return newParams;
	}
}
