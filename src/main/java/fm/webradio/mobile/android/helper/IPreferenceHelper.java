/*
 * An empty marker interface with no members, implemented by PreferenceHelper.
 */
package fm.webradio.mobile.android.helper;

public interface IPreferenceHelper {

}
