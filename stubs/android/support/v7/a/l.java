/*
 * Stand-in for the support library's activity base class, known here only by its shrunk name;
 * no registry serves that name. The dialog activities use only Activity's own members.
 */
package android.support.v7.a;

import android.app.Activity;

public class l extends Activity {
}
