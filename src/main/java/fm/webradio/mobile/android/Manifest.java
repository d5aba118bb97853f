/*
 * Exposes the app's custom C2D_MESSAGE permission name as a string constant.
 */
package fm.webradio.mobile.android;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="fm.webradio.mobile.android.southafrica.permission.C2D_MESSAGE";
  }
}
