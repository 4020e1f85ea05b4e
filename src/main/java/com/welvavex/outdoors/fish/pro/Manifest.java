/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.welvavex.outdoors.fish.pro;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.welvavex.outdoors.cabelas.fish.permission.C2D_MESSAGE";
	};
}
