/*
 * Four consecutive integer identifiers exposed as public constants for lookup elsewhere.
 */
package app.ids;

public final class ResourceIdsFour {
   public static final int firstId = 2131165939;
   public static final int secondId = 2131165940;
   public static final int thirdId = 2131165941;
   public static final int fourthId = 2131165942;
}
