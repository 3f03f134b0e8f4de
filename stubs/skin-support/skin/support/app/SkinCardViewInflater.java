/*
 * Stand-in for the skin-support library (not served by any registry): an inflater MyApplication adds;
 * with the default skin it changes no view.
 */
package skin.support.app;

public class SkinCardViewInflater implements SkinLayoutInflater {
}
