/*
 * A single integer identifier exposed as a public constant.
 */
package app.ids;

public final class ResourceIdsThree {
   public static final int singleId = 2131492903;
}
