/*
 * Stand-in for the JPush push service's alias callback (the push service cannot be had here).
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	/**
	 * Answers a setAlias call: code 0 means the alias was taken.
	 */
	void gotResult(int code, String alias, Set<String> tags);
}
