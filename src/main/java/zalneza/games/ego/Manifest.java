/*
 * Holds the custom C2D_MESSAGE permission name as a constant string.
 */
package zalneza.games.ego;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "zalneza.games.ego.permission.C2D_MESSAGE";
	}
}
