/*
 * Stand-in for the skin-support library (not served by any registry): the type of the inflaters
 * that MyApplication adds.
 */
package skin.support.app;

public interface SkinLayoutInflater {
}
