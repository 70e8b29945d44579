/*
 * Two integer identifiers exposed as public constants; their values are not consecutive.
 */
package app.ids;

public final class ResourceIdsTwo {
   public static final int firstId = 2131230909;
   public static final int secondId = 2131230951;
}
