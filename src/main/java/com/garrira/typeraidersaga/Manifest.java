/*
 * Exposes one permission name as a string constant, grouped under the nested permission class.
 */
package com.garrira.typeraidersaga;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.garrira.TypeRaiderSaga.permission.C2D_MESSAGE";
	}
}
