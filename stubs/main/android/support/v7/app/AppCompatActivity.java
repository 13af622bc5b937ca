/*
 * Stand-in for the support library's android.support.v7.app.AppCompatActivity. The served
 * appcompat-v7 is an AAR whose classes and resources Maven cannot put on a class path, and the
 * activities here use nothing of it beyond android.app.Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
