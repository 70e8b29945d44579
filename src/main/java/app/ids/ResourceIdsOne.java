/*
 * A single integer identifier exposed as a public constant.
 */
package app.ids;

public final class ResourceIdsOne {
   public static final int singleId = 2131099973;
}
